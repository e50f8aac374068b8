package com.obleto.homeautomation.supportClasses;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentControllingClass
{
    /**
     *
     * @param fragment::        Fragment object to be substituted with present fragment
     * @param fragmentManager:: to control the fragment i.e. replace, start fragment
     * @param layout::          show what layout shall that fragment appear
     * @param bundle::          if you want to send data to fragment that will gather here,, if no required pass null
     * @param fragmentName::    this is pass to identify each fragment for further use
     * @param backStackEnable:: to check whether you want the fragment you are switching to be append to  backstack of not
     */

    public static void startFragment(@NonNull Fragment fragment, @NonNull FragmentManager fragmentManager, int layout, @Nullable Bundle bundle, String fragmentName, Boolean backStackEnable)
    {

        FragmentTransaction transaction;
        transaction = fragmentManager.beginTransaction();       // begin fragment transaction

        if (bundle != null)
        {
            fragment.setArguments(bundle);  //bundle can be null if we are not passing value to the following fragment from the present fragment
        }

        transaction.replace(layout, fragment, fragmentName);    // replace the current fragment with the new one

        if (backStackEnable)
        {
            transaction.addToBackStack(fragmentName);           // add transaction to the back stack
        }

        transaction.commit();
    }
}
