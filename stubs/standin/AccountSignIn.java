// Stand-in for the app's sign-in service, which is not rebuilt here: it keeps the account's token
// that a sign-in would give, in the app's preferences. Signed in means a token is kept.
package standin;

import android.content.Context;

public final class AccountSignIn {

   private static final String FILE = "accountSignIn";

   private AccountSignIn() {
   }

   public static void signIn(Context context, String token) {
      context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString("token", token).apply();
   }

   public static String getToken(Context context) {
      return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString("token", null);
   }

   public static boolean isUserLoggedIn(Context context) {
      return getToken(context) != null;
   }
}
