/*
 * Declares no members and only inherits the static helpers of IoUtils.
 */
package io;

public abstract class IoUtilsExt extends IoUtils {
}
