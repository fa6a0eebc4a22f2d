package com.JalneMex.newsound;

// STUB: to be written (issue 7)
public class Audioplayer_1586908087_8059b5d7ce extends AudioplayerActivity {
    String dialogItemTitle, dialogTitle, dialogArtist, dialogAlbum, dialogComment, dialogDescription;
}
