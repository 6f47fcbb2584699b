package com.mellano.example.ms;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The host microservice: loads the parts' configurations, filters and aspects
 * from {@code com.mellano} and serves the customers resource.
 */
@SpringBootApplication(scanBasePackages = "com.mellano")
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
