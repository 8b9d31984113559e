/*
 * Pins two BotRules helpers: the production allowance, which is zero for negative input, and batch
 * order ids, shown as seq dot position, or bare seq at position zero.
 */
package io.github.torravan.economiesmod.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BotRulesTest {

    @Test
    void productionAccruesPerIntervalWithItsShareOfAPartOne() {
        assertEquals(0, BotRules.productionAllowance(-5));
        assertEquals(24, BotRules.productionAllowance(900_000));
    }

    @Test
    void batchOrderIdsShowAsSeqAndPosition() {
        assertEquals("7.3", BotRules.displayOrderId(BotRules.batchOrderId(7, 3)));
        assertEquals("7", BotRules.displayOrderId(BotRules.batchOrderId(7, 0)));
    }
}
