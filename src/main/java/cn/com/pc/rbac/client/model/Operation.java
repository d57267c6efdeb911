/*
 * Names one operation of a Permission; Lombok adds accessors and builder.
 */
package cn.com.pc.rbac.client.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class Operation {
    private String name;
}
