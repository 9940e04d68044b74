/*
 * Holds the fixed privacy policy and terms of use links.
 */
package com.pelsanex.framework.app

object PelsaNexConfig {
    const val privacyPolicyLink = "https://pelsanex.example/privacy-policy"
    const val termsOfUseLink = "https://pelsanex.example/terms-of-use"
}
