/*
 * Spring MVC interceptor that lets a request through only when it carries an x-local-token header,
 * and passes the identity in that token to later handlers.
 */
package cn.com.pc.aaa;

import cn.com.pc.aaa.model.Identity;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.web.servlet.HandlerInterceptor;

public class AaaInterceptor implements HandlerInterceptor {

    AaaClient aaaClient;
    public AaaInterceptor(AaaClient aaaClient) {
        this.aaaClient = aaaClient;
    }

    @Override
    public boolean preHandle(
            HttpServletRequest request,
            HttpServletResponse response,
            Object handler) throws Exception {

        String jwtToken = request.getHeader("x-local-token");

        if (jwtToken != null) {
            // A token that fails here throws AaaException out of preHandle instead of producing a
            // 401.
            Identity identity = aaaClient.translateLocalTokenToIdentity(jwtToken);
            // Handlers can read the full Identity under aaa-identity and just its id under
            // aaa-identity-id.
            request.setAttribute("aaa-identity", identity);
            request.setAttribute("aaa-identity-id", identity.getId());

            return true;
        }

        // With the header missing, the response is 401 and returning false stops the handler from
        // running.
        response.setStatus(HttpStatus.UNAUTHORIZED.value());
        return false;
    }
}
