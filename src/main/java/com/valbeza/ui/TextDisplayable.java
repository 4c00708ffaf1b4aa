package com.valbeza.ui;

/**
 * Shows status text and progress from work such as file copying or logging.
 */
public interface TextDisplayable {

    public void displayText(String text);

    /**
     * This is the share of the work done, given as a percentage.
     */
    public void displayProgress(int percent);
}
