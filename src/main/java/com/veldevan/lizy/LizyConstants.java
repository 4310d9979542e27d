/*
 * Holds string keys used by the voice features to store preferences and values.
 */
package com.veldevan.lizy;

public class LizyConstants {

  public static final String VOICE_CONTROL_ENABLED_PREF = "VOICE_CONTROL_ENABLED_PREF";
  public static final String SPEECH_KEY_FEEDBACK = "voiceControlFeedbackMessage";
  public static final String SPEECH_KEY_FEEDBACK_ITEM_TO_SAY = "GaugeLow_Green.png";
  public static final String LAST_SPEECH_TIME = "LastSpeechTime";
  public static final String TEXT_TO_SPEECH_ENABLED_PREF = "SpeechToTextEnabled";
}
