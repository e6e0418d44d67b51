/*
 * Holds the string keys used to look up localized text through LocalMessageRetreiver.getMessage;
 * every constant's value is exactly its own name, so renaming a constant without changing its
 * value keeps existing bundle entries working, while changing a value needs the same change in
 * each messages bundle.
 */
package org.talsalix.first3d.utils.local;

/**
 * Every key here should exist in both the messages-fr and messages-en bundles, since a key missing
 * from the active bundle is shown as MissingMsg rather than raising an error.
 */
public interface LocalMessageKeys {

    
    // Global
    public static final String TRAVEL_TO_FD_MSG_KEY = "TRAVEL_TO_FD_MSG_KEY";
    
    // Party Time
    public static final String PREPARING_FIELD_MSG_KEY = "PREPARING_FIELD_MSG_KEY";
    public static final String GETTING_HOT_MSG_KEY = "GETTING_HOT_MSG_KEY";
    public static final String MOUSTIK_OUT_OF_CAGE_MSG_KEY = "MOUSTIK_OUT_OF_CAGE_MSG_KEY";
    public static final String SUN_RISING_MSG_KEY = "SUN_RISING_MSG_KEY";
    public static final String FELIX_IN_CAGE_MSG_KEY = "FELIX_IN_CAGE_MSG_KEY";
    public static final String MUSICIANS_GETTING_READY_MSG_KEY = "MUSICIANS_GETTING_READY_MSG_KEY";
    public static final String HERE_WE_GO_MSG_KEY = "HERE_WE_GO_MSG_KEY";
    
    // Festival Level
    public static final String SELECT_OPTIONS_MSG_KEY = "SELECT_OPTIONS_MSG_KEY";
    public static final String MOUSTIK_DRAGON_MSG_KEY="MOUSTIK_DRAGON_MSG_KEY";
    
    
    // End
    public static final String SEE_SCORE_MSG_KEY = "SEE_SCORE_MSG_KEY";
    
    // Login
    public static final String LOGIN_MSG_KEY = "LOGIN_MSG_KEY";
    public static final String PASSWD_MSG_KEY = "PASSWD_MSG_KEY";
    public static final String SUBMIT_MSG_KEY = "SUBMIT_MSG_KEY";
    public static final String CANCEL_MSG_KEY = "CANCEL_MSG_KEY";
    
    public static final String WHAT_DO_YOU_WANT_MSG_KEY = "WHAT_DO_YOU_WANT_MSG_KEY";
    public static final String PLAY_AGAIN_MSG_KEY = "PLAY_AGAIN_MSG_KEY";
    public static final String SAVE_SCORES_MSG_KEY = "SAVE_SCORES_MSG_KEY";
    public static final String QUIT_MSG_KEY = "QUIT_MSG_KEY";
    
    /**
     * Keys for the score total and the first three ranks, looked up like the rest by exact string
     * match, so case must match the bundle entries.
     */
    public static final String TOTAL_MSG_KEY = "TOTAL_MSG_KEY";
    public static final String FIRST_MSG_KEY = "FIRST_MSG_KEY";
    public static final String SECOND_MSG_KEY = "SECOND_MSG_KEY";
    public static final String THIRD_MSG_KEY = "THIRD_MSG_KEY";
    
    public static final String ON_YOUR_MARKS_MSG_KEY = "ON_YOUR_MARKS_MSG_KEY";
    public static final String READY_MSG_KEY = "READY_MSG_KEY";
    
    public static final String BORDER_MSG_KEY = "BORDER_MSG_KEY";
    public static final String TREES_MSG_KEY = "TREES_MSG_KEY";
    
    
    public static final String MUSIC_MSG_KEY = "MUSIC_MSG_KEY";
    
    public static final String CASSOS_MSG_KEY = "CASSOS_MSG_KEY";
    
    
    /**
     * The website address is also read from the bundle, so its text can differ between the two
     * languages.
     */
    public static final String WEBSITE_URL_MSG_KEY = "WEBSITE_URL_MSG_KEY";
    
    // Connection
    public static final String CONNECTION_FAILED_MSG_KEY = "CONNECTION_FAILED_MSG_KEY";
    
    public static final String PEUH_MSG_KEY = "PEUH_MSG_KEY";
}
