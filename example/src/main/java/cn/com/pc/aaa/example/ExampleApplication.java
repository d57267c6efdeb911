package cn.com.pc.aaa.example;

import cn.com.pc.aaa.AaaClient;
import cn.com.pc.aaa.AaaInterceptor;
import cn.com.pc.aaa.model.Identity;
import cn.com.pc.rbac.client.RbacService;

import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Example host of AaaInterceptor: every path needs an x-local-token, and /me answers the token's
 * identity with the roles and permissions that the RBAC server grants it.
 */
@SpringBootApplication
@RestController
public class ExampleApplication implements WebMvcConfigurer {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * The "aaa.*" properties go through the setters, then init() runs.
     */
    @Bean(initMethod = "init")
    @ConfigurationProperties("aaa")
    public AaaClient aaaClient() {
        return new AaaClient();
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(new AaaInterceptor(aaaClient()));
    }

    @GetMapping("/me")
    public Map<String, Object> me(@RequestAttribute("aaa-identity") Identity identity) {
        RbacService rbacService = aaaClient().getRbacService();
        return Map.of("identity", identity,
                "roles", rbacService.listRolesOf(identity.getId()),
                "permissions", rbacService.listPermissionsOfOperator(identity.getId()));
    }
}
