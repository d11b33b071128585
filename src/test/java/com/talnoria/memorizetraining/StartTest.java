/*
 * Checks a first start with no stored user: the app ends on AuthActivity, having stored a
 * non-empty banner JSON for each banner type 1, 2 and 3.
 */
package com.talnoria.memorizetraining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.talnoria.auth.AuthActivity;
import com.talnoria.memorizetraining.helper.SharedPreferenceHelper;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void newUserEndsOnAuthWithTheBannerListsStored() throws Exception {
        Activity screen = startApp();

        assertEquals( AuthActivity.class, screen.getClass() );
        for( int type = 1; type <= 3; type++ ) {
            assertFalse( SharedPreferenceHelper.getBannerJSON( screen, type ).isEmpty() );
        }
    }
}
