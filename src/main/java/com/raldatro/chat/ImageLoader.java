package com.raldatro.chat;

/** ChatAdapter declares a field of it and calls nothing on it. */
public class ImageLoader {
}
