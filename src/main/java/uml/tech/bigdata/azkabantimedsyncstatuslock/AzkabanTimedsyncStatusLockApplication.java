/*
 * Boots Spring with MyBatis mappers scanned from the mapper package and annotation-driven
 * transactions enabled; SyncRunner then runs once at startup and exits the process when it
 * finishes.
 */
package uml.tech.bigdata.azkabantimedsyncstatuslock;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@SpringBootApplication
@MapperScan("uml.tech.bigdata.azkabantimedsyncstatuslock.mapper")
@EnableTransactionManagement
public class AzkabanTimedsyncStatusLockApplication {

    public static void main(String[] args) {
        SpringApplication.run(AzkabanTimedsyncStatusLockApplication.class, args);
    }

}
