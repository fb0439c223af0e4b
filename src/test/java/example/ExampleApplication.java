package example;

import cn.belrilia.snowflake.IdWorker;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Stands for a user's application: it gets its IdWorker from this library's auto-configuration.
 */
@SpringBootApplication
public class ExampleApplication {
    public static void main(String[] args) {
        IdWorker idWorker = SpringApplication.run(ExampleApplication.class, args).getBean(IdWorker.class);
        for (int i = 0; i < 3; i++) {
            System.out.println(idWorker.nextId());
        }
    }
}
