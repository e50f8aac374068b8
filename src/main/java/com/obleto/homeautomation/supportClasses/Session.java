package com.obleto.homeautomation.supportClasses;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * This class handles APP global data like user name and role and allow to access them
 */

@SuppressWarnings("ALL")

public class Session
{
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;

    public Session(@NonNull Context ctx)
    {
        // file to store login info and file is in private mode so other app can't access it;
        prefs = ctx.getSharedPreferences("Home_Automation", Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.apply();
    }

    public void setLoggedin(boolean logggedin)
    {
        editor.putBoolean("loggedInMode", logggedin);
        // save the changes in shared pref
        editor.commit();
    }

    public boolean loggedin()
    {
        return prefs.getBoolean("loggedInMode", false);
    }

    @Nullable
    public String getUserName()
    {
        return prefs.getString("UserName", "Null");
    }

    public void setUserName(String username)
    {
        editor.putString("UserName", username);
        // save the changes in shared pref
        editor.commit();
    }

    @Nullable
    public String getUserpass()
    {
        return prefs.getString("UserPassword", "Null");
    }

    // only a salted hash of the password is kept (salt:hash, Base64), never the password itself
    public void setUserpass(String Userpass)
    {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        editor.putString("UserPassword", Userpass == null ? null : hashUserpass(Userpass, salt));
        // save the changes in shared pref
        editor.commit();
    }

    // whether userpass is the password last given to setUserpass
    public boolean isUserpass(@NonNull String userpass)
    {
        String stored = getUserpass();
        if (!stored.matches("[A-Za-z0-9+/=]{24}:[A-Za-z0-9+/=]{44}"))
        {
            // kept in plain text by an earlier version: hash it now
            if (!userpass.equals(stored))
                return false;
            setUserpass(userpass);
            return true;
        }
        byte[] salt = Base64.decode(stored.split(":")[0], Base64.NO_WRAP);
        return MessageDigest.isEqual(stored.getBytes(), hashUserpass(userpass, salt).getBytes());
    }

    private static String hashUserpass(@NonNull String userpass, byte[] salt)
    {
        try
        {
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(userpass.toCharArray(), salt, 10000, 256)).getEncoded();
            return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public void setOrgTitle(String orgTitle)
    {
        editor.putString("OrgName", orgTitle);
        editor.commit();
    }

    @Nullable
    public String getOrgTitle()
    {
        return prefs.getString("OrgName", "Welcome");
    }

    // save the authToken for the organization
    public void setUserAuthToken(String authToken)
    {
        editor.putString("token", authToken);
        editor.commit();
    }

    // get the user auth authToken for organization
    @Nullable
    public String getUserAuthToken()
    {
        String userAuthToken = prefs.getString("token", "Null");
        return userAuthToken;
    }

    // log out of the session
    public void logout()
    {
        setLoggedin(false);
        setUserName(null);
        setUserpass(null);
        setUserAuthToken(null);
        setOrgTitle(null);
        setOrganizationModel(null);
    }

    // save user organization info
    void setOrganizationModel(String organizationModel)
    {
        editor.putString("orgModel", organizationModel);
        editor.commit();
    }

    // get user organization info
    @Nullable
    public String getOrgModel()
    {
        String OrgModel = prefs.getString("orgModel", "Null");
        return OrgModel;
    }

    // store last device event locally
    public void setDeviceEvent(String deviceID, String deviceEvent)
    {
        editor.putString(deviceID, deviceEvent);
        editor.commit();
    }

    // fetch last event value for device
    @Nullable
    public String getDeviceEvent(String deviceID)
    {
        String lastEvent = prefs.getString(deviceID, "Null");
        return lastEvent;
    }

    public void setMotorEvent(String deviceID, String deviceEvent)
    {
        editor.putString(deviceID, deviceEvent);
        editor.commit();
    }

    // fetch last event value for device
    @Nullable
    public String getMotorEvent(String deviceID)
    {
        String lastEvent = prefs.getString("Motor_" + deviceID, "Null");
        return lastEvent;
    }
}
