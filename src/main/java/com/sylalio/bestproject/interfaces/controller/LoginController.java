package com.sylalio.bestproject.interfaces.controller;

import com.sylalio.bestproject.domain.LoginService;
import com.sylalio.bestproject.infrastructure.common.SingleResponse;
import com.sylalio.bestproject.pojo.LoginCmd;
import com.sylalio.bestproject.pojo.LoginVO;
import com.sylalio.bestproject.pojo.SaveHashcodeCmd;

import jakarta.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Has no class-level prefix, so its paths sit at the root.
 */
@RestController
public class LoginController {

    @Autowired
    private LoginService loginService;


    /**
     * Valid applies the constraints declared on LoginCmd before the service is called.
     */
    @PostMapping("/login")
    public SingleResponse<LoginVO> login(@RequestBody @Valid LoginCmd loginCmd){
        return  SingleResponse.of(loginService.login(loginCmd));
    }

    /**
     * Reserves the hashcode for the login that follows.
     */
    @PostMapping("/saveHashcode")
    public SingleResponse<Void> saveHashcode(@RequestBody SaveHashcodeCmd saveHashcodeCmd){
        loginService.saveHashcode(saveHashcodeCmd);
        return SingleResponse.buildSuccess();
    }

    /**
     * Answers the token that login stored under the hashcode, an empty one while it is only reserved, or no data when there is none.
     */
    @GetMapping(value = "/getTokenByHashcode")
    public SingleResponse<?> getTokenByHashcode(@RequestParam String hashcode){
        return SingleResponse.of(loginService.getTokenByHashcode(hashcode));
    }


}
