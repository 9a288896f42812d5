/*
 * Relays every launch to FunGameUnityActivity with a new intent that carries none of the incoming
 * data. It then finishes so it does not stay on the back stack.
 */
package com.callalin.cc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SchemeAcitivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
               super.onCreate(savedInstanceState);

               Intent mainIntent = new Intent(this, FunGameUnityActivity.class);
               startActivity(mainIntent);
               finish();
        }

}
