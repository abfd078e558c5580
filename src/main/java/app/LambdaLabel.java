/*
 * Holds the activity and gives a readable label through toString. The label is the string form of
 * the first generic interface the class declares, with the kotlin.jvm.functions. prefix cut off
 * when present.
 */
package app;

import com.ixnoren.wentread.MainActivity;

import java.io.Serializable;

public final class LambdaLabel implements Serializable {
   public final MainActivity activity;

   public LambdaLabel(MainActivity activity) {
      this.activity = activity;
   }

   // renders the function type this lambda implements, without the kotlin.jvm.functions prefix
   @Override
   public final String toString() {
      String label = this.getClass().getGenericInterfaces()[0].toString();
      if (label.startsWith("kotlin.jvm.functions.")) {
         // 21 is the length of kotlin.jvm.functions., so for example
         // kotlin.jvm.functions.Function0<kotlin.Unit> becomes Function0<kotlin.Unit>.
         label = label.substring(21);
      }

      return label;
   }
}
