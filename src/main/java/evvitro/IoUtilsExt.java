/*
 * Declares no members and only inherits the static helpers of IoUtils.
 */
package evvitro;

import io.IoUtils;

public abstract class IoUtilsExt extends IoUtils {
}
