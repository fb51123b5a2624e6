/*
 * Checks that versions compare part by part as numbers: "1.2" equals "1.2.0", and "1.10" ranks
 * above "1.9".
 */
package com.fendarex.auth.serviceimpl;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class ConfigServiceImplTest {

    @Test
    void compareVersionsByNumericParts() {
        ConfigServiceImpl configService = new ConfigServiceImpl();
        assertThat(configService.compareVersions("1.2", "1.2.0")).isZero();
        assertThat(configService.compareVersions("1.10", "1.9")).isOne();
        assertThat(configService.compareVersions("1.9", "1.10")).isEqualTo(-1);
    }
}
