/*
 * Contract for id generators: init prepares the generator, and get returns a Result for a work
 * model.
 */
package cn.belrilia.snowflake;

import cn.belrilia.snowflake.common.Result;

public interface IDGen {
    Result get(String workmodel);

    boolean init();
}
