package com.seltavio.cca.core.social;

import android.app.Activity;
import android.content.Intent;
import androidx.annotation.NonNull;

import com.seltavio.cca.receivers.ScreenLockReceiver;

import java.util.Arrays;
import java.util.HashMap;

import unnamed.EverycallerSocialNetwork;
import unnamed.FacebookSocialNetwork;
import unnamed.GoogleSocialNetwork;
import unnamed.Tracker;

public abstract class SocialNetwork {

    /**
     * Holds at most one instance per account type; a new one replaces the old.
     */
    public static HashMap<AccountType, SocialNetwork> networks = new HashMap<AccountType, SocialNetwork>();

    public String[] permissions = new String[]{};
    protected Activity activity = null;
    public Listener listener = null;
    protected AccountType accountType = null;


    // Reuses the cached instance unless it is missing or was bound to a different activity.
    public static SocialNetwork getOrCreate(AccountType accountType, @NonNull Listener listener){
        SocialNetwork sn = networks.get(accountType);
        Activity activity = ScreenLockReceiver.getCurrentActivity();
        if(sn==null || sn.activity!=activity){
            try {
                // newInstance needs a public no-argument constructor. Any failure here or in
                // init() returns null and leaves the previous cached entry in place.
                sn = accountType.implementationClass.newInstance();
                sn.accountType = accountType;
                sn.activity = activity;
                sn.init();
                networks.put(accountType, sn);
            } catch (Throwable e) {
                return null;
            }
        }
        // Cached instances also get the new listener, so only the latest caller is notified.
        sn.setListener(listener);
        return sn;
    }

    public static void dispatchActivityResult(int requestCode, int resultCode, Intent data){
        // Every cached network sees every result, so each implementation must check requestCode
        // itself.
        for(AccountType type: networks.keySet()) networks.get(type).onActivityResult(requestCode, resultCode, data);
    }

    public static void connectAll(){
        for(AccountType type: networks.keySet())  networks.get(type).connect();
    }

    public static void clearAll() {
        // Instances are dropped without disconnect() being called.
        networks.clear();
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data){}
    public void setListener(Listener listener){this.listener = listener;}
    public abstract void disconnect();
    public String getDisplayName(){return "";}
    public abstract void connect();
    public String[] getPermissions(){return permissions;}
    public AccountType getAccountType(){ return accountType;}
    /** True while the user is signed in to the server through this network (see Tracker). */
    public boolean isConnected(){ return Arrays.asList(Tracker.getConnectedNetworks()).contains(String.valueOf(accountType.getCode())); }
    /** False where the sign-in can't be offered on this device. */
    public boolean isAvailable(){ return true; }
    /** The sign-in token the server checks, or null while signed out. */
    public String getToken(){ return null; }
    /** The user's id at the network, or null while signed out. */
    public String getId(){ return null; }

    protected void init(){}

    public enum AccountType {

        /**
         * Codes are not ordinals: GOOGLE has code 5 but ordinal 2.
         */
        EVERYCALLER(0, EverycallerSocialNetwork.class),
        FACEBOOK(1, FacebookSocialNetwork.class),
        GOOGLE(5, GoogleSocialNetwork.class);


        private int code;
        private Class<? extends SocialNetwork> implementationClass;

        AccountType(int code, Class<? extends SocialNetwork> implementationClass){
            this.code = code;
            this.implementationClass = implementationClass;
        }

        public int getCode() { return code; }

        /** The type with the given code, or null for an unknown code. */
        public static AccountType fromCode(int code) {
            for (AccountType type : values()) if (type.code == code) return type;
            return null;
        }
    }


    public interface Listener {
        public void onConnected(SocialNetwork account);
        public void onDisconnected(SocialNetwork account);
        public void onAuthorized(SocialNetwork account);
        public void onError(SocialNetwork account);
    }

}
