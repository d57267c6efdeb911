package cn.com.pc.aaa.model;

import java.util.Map;

import lombok.Data;

/**
 * The app or operator that a token speaks for. exp and iat are epoch seconds, as in the token.
 */
@Data
public class Identity {
    private Long id;
    private String name;
    private Long exp;
    private Long iat;
    private Map<String, Object> attrs;

    public void putAttribute(String name, Object value) {
        attrs.put(name, value);
    }
}
