/*
 * Wraps a SnowflakeIDGenImpl and turns its Result into a plain long id, or into a RuntimeException
 * when the status is not SUCCESS.
 */
package cn.belrilia.snowflake;

import cn.belrilia.snowflake.common.Result;
import cn.belrilia.snowflake.common.Status;

public class IdWorker {

    private SnowflakeIDGenImpl idGen;

    public IdWorker(SnowflakeIDGenImpl idGen) {
        this.idGen = idGen;
    }

    public long nextId(){
        // The no-argument form always passes this fixed work model.
        return nextId("zlwq");
    }

    public long nextId(String workmodel){
        Result result = idGen.get(workmodel);
        if (result.getStatus() == Status.SUCCESS){
            return result.getId();
        } else {
            throw new RuntimeException("Failed to generate unique id");
        }
    }
}
