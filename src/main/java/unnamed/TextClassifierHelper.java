/*
 * Resolves a TextClassifier for one TextView. A value stored in classifier is used first;
 * otherwise the system TextClassificationManager's classifier is used, or TextClassifier.NO_OP
 * when that service is missing.
 */
package unnamed;

import android.view.textclassifier.TextClassificationManager;
import android.view.textclassifier.TextClassifier;
import android.widget.TextView;

public final class TextClassifierHelper {
   public TextClassifier classifier;
   public TextView textView;

   public TextClassifierHelper(TextView textView) {
      // A null textView throws NullPointerException right away.
      if(textView != null) {
         this.textView = textView;
      } else {
         throw null;
      }
   }

   public final TextClassifier getTextClassifier() {
      TextClassifier result = this.classifier;
      // The looked-up classifier is not stored back, so each call without a stored one queries the
      // service again.
      if(result == null) {
         TextClassificationManager manager = (TextClassificationManager)this.textView.getContext().getSystemService(TextClassificationManager.class);
         if(manager != null) {
            result = manager.getTextClassifier();
         } else {
            result = TextClassifier.NO_OP;
         }
      }

      return result;
   }
}
