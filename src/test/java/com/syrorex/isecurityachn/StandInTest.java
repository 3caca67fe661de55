package com.syrorex.isecurityachn;

import org.junit.jupiter.api.BeforeAll;

import standin.StandInServer;

/**
 * Base of the tests: starts the stand-in server in this JVM before any test touches ClientEnv,
 * whose static block connects when the class loads.
 */
public abstract class StandInTest {

    protected static StandInServer server;

    @BeforeAll
    static void startStandIn() throws Exception {
        server = StandInServer.start();
    }
}
