package com.pritatix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * Stand-in for the SDK's policy document server (not this project's): /policy?game=&channelNo=&pageType= answers
 * the document of that page type (1 privacy, 3 licence, 4 first tip, 5 update tip), /policy/annex the annex the
 * privacy document links to. The documents are the files under stubs/policy/, read at each request, so an edited
 * file is a changed policy.
 */
class PolicyEndpoints {

    /** 相对工作目录（Maven 在项目根目录运行） */
    private static final File POLICY_DIR = new File("stubs/policy");

    static void register(HttpServer server) {
        server.createContext("/policy", PolicyEndpoints::policy);
    }

    private static void policy(HttpExchange ex) {
        Map<String, String> form = StubServer.form(ex);
        String name;
        if ("/policy/annex".equals(ex.getRequestURI().getPath())) {
            name = "annex";
        } else if (form.get("game") == null || form.get("channelNo") == null
                || form.get("pageType") == null || !form.get("pageType").matches("\\d+")) {
            StubServer.reply(ex, 400, "game, channelNo and pageType are required");
            return;
        } else {
            name = form.get("pageType");
        }
        File file = new File(POLICY_DIR, name + ".html");
        try {
            if (!file.isFile()) {
                StubServer.reply(ex, 404, "no document " + name);
                return;
            }
            StubServer.reply(ex, 200, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            StubServer.reply(ex, 500, String.valueOf(e));
        }
    }
}
