package com.af.v4.system.common.liuli.config.service;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.springframework.stereotype.Component;

/**
 * 替身：代替af-v4的琉璃配置中心，从classpath下的"配置名.json"读取配置
 */
@Component
public class LiuLiConfigService {
    public JSONObject get(String name) {
        return new JSONObject(new JSONTokener(LiuLiConfigService.class.getResourceAsStream("/" + name + ".json")));
    }
}
