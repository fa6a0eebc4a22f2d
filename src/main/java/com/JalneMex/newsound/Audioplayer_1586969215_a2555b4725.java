package com.JalneMex.newsound;

// STUB: to be written (issue 7)
public class Audioplayer_1586969215_a2555b4725 extends AudioplayerActivity {
    String trackPath;
}
