/*
 * Starts the Spring Boot application and registers the MyBatis mapper interfaces of the dao
 * package as beans.
 */
package cn.ps1.aolai;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
@MapperScan("cn.ps1.aolai.dao")
public class AolaiApplication {
  public static void main(String[] args) {
    SpringApplication.run(AolaiApplication.class, args);
  }
}
