package uml.tech.bigdata.azkabantimedsyncstatuslock;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Transaction management is enabled so LockServiceImpl's batch updates commit or roll back
 * together.
 */
@SpringBootApplication
@EnableTransactionManagement
public class AzkabanTimedsyncStatusLockApplication {

    public static void main(String[] args) {
        SpringApplication.run(AzkabanTimedsyncStatusLockApplication.class, args);
    }

}
