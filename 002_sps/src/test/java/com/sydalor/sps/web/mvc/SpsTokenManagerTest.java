package com.sydalor.sps.web.mvc;

import static org.assertj.core.api.Assertions.assertThat;

import com.sydalor.sps.utils.Context;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class SpsTokenManagerTest {

    private static void bind(SpsTokenManager tokens, String account) {
        Context.getContext().set("token", tokens.createToken(null));
        tokens.getBindData().account = account;
    }

    @Test
    void accountLookupsAndKickoutsRunWhileOtherRequestsAddAndDropTokens() throws Exception {
        SpsTokenManager tokens = new SpsTokenManager();
        for (int i = 0; i < 100; i++) {
            bind(tokens, "user" + i);
        }
        AtomicBoolean done = new AtomicBoolean();
        Thread requests = new Thread(() -> {
            while (!done.get()) {
                bind(tokens, "other");
                tokens.expireToken();
            }
        });
        requests.start();
        try {
            for (int i = 0; i < 20000; i++) {
                assertThat(tokens.getDataByAccount("user99").account).isEqualTo("user99");
                tokens.kickout("nobody");
            }
        } finally {
            done.set(true);
            requests.join();
        }
    }
}
