package com.prirovel.mobile.verification;

/**
 * Stage to be passed to callbacks of VerificationListener.
 */
public class VerificationStage {
    
    /**
     * Set to in case of errors which are not directly due to user input
     * or JWT or the MobileVerification service.
     */
    public static final int SETUP = -1;
    
    public static final int REQUEST_TOKEN = 0;
    public static final int START = 1;
    /**
     * This stage includes HashCash calculation.
     */
    public static final int INITIATE = 2;
    public static final int FINALIZE = 3;
    
    private static final String[] descriptions = new String[] {
        "Setup",
        "RequestToken",
        "Start",
        "Initiate",
        "Finalize",
    };
    
    public static String getDescription(int stageCode) {
        // Stage codes start at SETUP = -1, so they are shifted by one; valid input runs from -1 to
        // 3.
        return descriptions[stageCode + 1];
    }
}
