package cn.ps1.aolai.stub;

import cn.ps1.aolai.entity.User;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * STAND-IN for the sign-in service, which this project does not rebuild. A real sign-in puts the
 * signed-in user into the request attribute userId and the user's tenant into userComp; this
 * stand-in takes both from the request headers of the same names, unchecked.
 */
@Component
public class SignInStub extends OncePerRequestFilter {

  @Override
  protected void doFilterInternal(HttpServletRequest req, HttpServletResponse res,
      FilterChain chain) throws ServletException, IOException {
    for (String key : new String[] {User.ID, User.COMP}) {
      if (req.getHeader(key) != null) { req.setAttribute(key, req.getHeader(key)); }
    }
    chain.doFilter(req, res);
  }
}
