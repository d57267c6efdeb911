package cn.com.pc.aaa.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The site, biz and app that a request to the RBAC server speaks for.
 */
@Getter
@AllArgsConstructor
public class From {
    private String site;
    private String biz;
    private String app;
}
