/*
 * Registers the sofa Jackson module as a bean so Spring Boot's ObjectMapper uses it for request
 * and response JSON.
 */
package net.beltatia.sofa.web;

import net.beltatia.sofa.json.JacksonModule;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class JacksonConfig {

    @Bean
    com.fasterxml.jackson.databind.Module sofaModule() { 
        return new JacksonModule(); 
    }
}
