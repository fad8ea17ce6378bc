package com.zalrevio.library_photo.option;

/**
 * getVideoInfo reads no option yet; the plugin parses one for the JS call's second argument.
 */
public class GetVideoInfoOption {
}
