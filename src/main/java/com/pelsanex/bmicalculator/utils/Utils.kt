/*
 * Checks whether a package is installed by requesting its package info; a name-not-found error
 * means it is not installed.
 */
package com.pelsanex.bmicalculator.utils

import android.content.pm.PackageManager

object Utils {
    fun isPackageInstalled(
        packageName: String,
        packageManager: PackageManager,
    ): Boolean {
        return try {
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
