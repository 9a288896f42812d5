package com.callalin.cc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SchemeAcitivityTest {

	@Test
	public void deepLinkStartsTheGameAndFinishes() {
		Context app = RuntimeEnvironment.getApplication();
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("callalincc://open"))
				.addCategory(Intent.CATEGORY_BROWSABLE);
		// MATCH_DEFAULT_ONLY keeps only activities whose intent filter includes CATEGORY_DEFAULT,
		// as startActivity does for implicit intents.
		ResolveInfo target =
				app.getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
		assertEquals(SchemeAcitivity.class.getName(), target.activityInfo.name);

		SchemeAcitivity scheme = Robolectric.buildActivity(SchemeAcitivity.class, view).setup().get();
		// getNextStartedActivity returns the intent recorded by startActivity; no second activity
		// is actually created.
		Intent next = shadowOf(scheme).getNextStartedActivity();
		assertEquals(FunGameUnityActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(scheme.isFinishing());
	}
}
