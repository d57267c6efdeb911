package cn.com.pc.rbac.client.model;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * The operations that an operator may perform on one resource.
 */
@Data
@Builder
public class Permission {
    private Resource resource;
    private List<Operation> operations;
}
