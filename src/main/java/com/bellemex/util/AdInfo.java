/*
 * Turns a JSON ad response into read-only ad settings. The constructor hands the text to Gson,
 * which fills AdBean field by field from JSON keys of the same name. ContentObjectDeserializer is
 * registered so that the content object's video and audio maps become Video and Audio lists, each
 * entry built through the matching properties deserializer. AdInfo's getters all read that one
 * bean and, when the bean or the field is null, fall back to a default such as null, 0, 30, "auto"
 * or true. Size strings go through parsePixelString and flag strings through parseBooleanString.
 */
package com.bellemex.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class AdInfo {
  // ad types
  public static final String TYPE_RAW = "raw";
  public static final String TYPE_NORMAL = "normal";
  public static final String TYPE_SPLASH = "splash";
  public static final String TYPE_EXPANDABLE = "expandable";

  // statuses
  public static final String STATUS_OK = "ok";
  public static final String STATUS_ERROR = "error";
  public static final String STATUS_NO_AD = "noAd";

  /**
   * Layout value meaning no fixed size. The layout getters return it when a size is absent, and
   * parsePixelString turns it into null.
   */
  public static final String SIZE_AUTO = "auto";

  // animations
  public static final String ANIM_UP = "up";
  public static final String ANIM_DOWN = "down";
  public static final String ANIM_LEFT = "left";
  public static final String ANIM_RIGHT = "right";
  public static final String ANIM_ZOOM_IN = "zoomIn";
  public static final String ANIM_ZOOM_OUT = "zoomOut";
  public static final String ANIM_ROTATE_Y = "rotateY";
  public static final String ANIM_ROTATE_X = "rotateX";

  public static final String CONTENT_TYPE_VIDEO = "html+video";
  public static final String CONTENT_TYPE_AUDIO = "html+audio";

  public static final int DEFAULT_SHOW_TIME = 30;
  public static final int DEFAULT_UPDATE_FREQUENCY = 0;

  /**
   * Null when Gson yields nothing, as it does for a null response, which is why each getter checks
   * it before reading a field.
   */
  private final AdBean adBean;

  // Video Json object deserialization
  class VideoPropertiesDeserializer implements JsonDeserializer<VideoProperties> {
    @Override
    public VideoProperties deserialize(JsonElement json, Type typeOfT,
        JsonDeserializationContext context) throws JsonParseException {
      // Each field stays null when its key is absent. Only closable starts as "true", so a video
      // entry with no closable key reports isClosable() as true.
      String src = null;
      String width = null;
      String height = null;
      String fullscreen = null;
      String closable = "true"; // default value
      JsonObject jsonObject = json.getAsJsonObject();
      JsonPrimitive jsonPrimitive = jsonObject.getAsJsonPrimitive("src");
      if(jsonPrimitive != null) {
        src = jsonPrimitive.getAsString();
      }
      jsonPrimitive = jsonObject.getAsJsonPrimitive("width");
      if(jsonPrimitive != null) {
        width = jsonPrimitive.getAsString();
      }
      jsonPrimitive = jsonObject.getAsJsonPrimitive("height");
      if(jsonPrimitive != null) {
        height = jsonPrimitive.getAsString();
      }
      jsonPrimitive = jsonObject.getAsJsonPrimitive("fullscreen");
      if(jsonPrimitive != null) {
        fullscreen = jsonPrimitive.getAsString();
      }
      jsonPrimitive = jsonObject.getAsJsonPrimitive("closable");
      if(jsonPrimitive != null) {
        closable = jsonPrimitive.getAsString();
      }

      // The constructor takes fullscreen before width and height, which is not the order the keys
      // are read in, so argument order matters here.
      return new VideoProperties(src, fullscreen, width, height, closable);
    }
  }

  /**
   * Raw strings from one video entry, kept unparsed; Video interprets them on demand.
   */
  class VideoProperties {
    String src = null;
    String fullscreen = null;
    String width = null;
    String height = null;
    String closable = null;

    public VideoProperties(String src, String fullscreen, String width, String height,
        String closable) {
      this.src = src;
      this.fullscreen = fullscreen;
      this.width = width;
      this.height = height;
      this.closable = closable;
    }

    String getSrc() {
      return src;
    }

    String getFullscreen() {
      return fullscreen;
    }

    String getWidth() {
      return width;
    }

    String getHeight() {
      return height;
    }

    String getClosable() {
      return closable;
    }
  }

  /**
   * One named video entry. It is an inner class, so each instance is tied to the AdInfo that
   * parsed it, and its getters convert the raw property strings on each call.
   */
  public class Video {
    String name = null;
    boolean isAutoPlay = false;
    VideoProperties videoProperties = null;

    public Video(String name, boolean isAutoPlay, VideoProperties videoProperties) {
      super();
      this.name = name;
      this.isAutoPlay = isAutoPlay;
      this.videoProperties = videoProperties;
    }

    public String getName() {
      return name;
    }

    public boolean isAutoPlay() {
      return isAutoPlay;
    }

    public String getSrc() {
      return videoProperties.getSrc();
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case. Null or any other text,
     * such as "yes" or "1", gives false.
     */
    public boolean isFullScreen() {
      return Boolean.parseBoolean(videoProperties.getFullscreen());
    }

    /**
     * Uses the same parsing as the layout sizes: "320px" gives 320, while "auto", a missing value
     * or unparsable text gives null.
     */
    public Integer getWidth() {
      return parsePixelString(videoProperties.getWidth());
    }

    public Integer getHeight() {
      return parsePixelString(videoProperties.getHeight());
    }

    public boolean isClosable() {
      return Boolean.parseBoolean(videoProperties.getClosable());
    }
  }

  // Audio Json object deserialization
  class AudioPropertiesDeserializer implements JsonDeserializer<AudioProperties> {
    @Override
    public AudioProperties deserialize(JsonElement json, Type typeOfT,
        JsonDeserializationContext context) throws JsonParseException {
      // Only src is read; any other keys in an audio entry are ignored.
      String src = null;
      JsonObject jsonObject = json.getAsJsonObject();
      JsonPrimitive jsonPrimitive = jsonObject.getAsJsonPrimitive("src");
      if(jsonPrimitive != null) {
        src = jsonPrimitive.getAsString();
      }
      return new AudioProperties(src);
    }
  }

  class AudioProperties {
    String src = null;

    public AudioProperties(String source) {
      src = source;
    }

    public String getSrc() {
      return src;
    }
  }

  /**
   * One named audio entry; getSrc reads the source from the properties parsed for that entry.
   */
  public class Audio {
    String name;
    boolean isAutoPlay = false;
    AudioProperties audioProperties = null;

    public Audio(String name, boolean isAutoPlay, AudioProperties audioProperties) {
      super();
      this.name = name;
      this.isAutoPlay = isAutoPlay;
      this.audioProperties = audioProperties;
    }

    public String getName() {
      return name;
    }

    public boolean isAutoPlay() {
      return isAutoPlay;
    }

    public String getSrc() {
      return audioProperties.getSrc();
    }
  }

  /**
   * Builds ContentObject by hand. Each key of the "video" and "audio" objects names one clip, and
   * its value is parsed by the matching properties deserializer. Both lists start empty, so a
   * missing section yields an empty list rather than null.
   */
  class ContentObjectDeserializer implements JsonDeserializer<ContentObject> {
    @Override
    public ContentObject deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
        throws JsonParseException {
      List<Video> videos = new ArrayList<Video>();
      List<Audio> audios = new ArrayList<Audio>();

      JsonObject jsonObject = json.getAsJsonObject();
      JsonObject videoObject = jsonObject.getAsJsonObject("video");

      if(videoObject != null) {
        Set<Map.Entry<String, JsonElement>> entrySet = videoObject.entrySet();
        Video video;
        boolean isAutoPlay;
        String name;
        VideoProperties vp;
        for(Map.Entry<String, JsonElement> entry : entrySet) {
          name = entry.getKey();
          isAutoPlay = false;
          // The key itself carries the autoplay flag. With
          // {"video":{"autoPlay":{"src":"a.mp4"},"intro":{"src":"b.mp4"}}} the result has two
          // videos: one named autoPlay with isAutoPlay true, and one named intro with it false.
          if(name.equals("autoPlay")) {
            isAutoPlay = true;
          }

          // Called directly rather than through the context, since only ContentObjectDeserializer
          // is registered with Gson.
          vp = new VideoPropertiesDeserializer().deserialize(entry.getValue(),
                  VideoProperties.class, context);

          video = new Video(name, isAutoPlay, vp);
          videos.add(video);
        }
      }

      JsonObject audioObject = jsonObject.getAsJsonObject("audio");
      if(audioObject != null) {
        Set<Map.Entry<String, JsonElement>> entrySet = audioObject.entrySet();
        Audio audio;
        String name;
        boolean isAutoPlay;
        AudioProperties ap;
        for(Map.Entry<String, JsonElement> entry : entrySet) {
          name = entry.getKey();
          isAutoPlay = false;
          // Audio entries follow the same rule: only the key autoPlay makes a clip autoplay.
          if(name.equals("autoPlay")) {
            isAutoPlay = true;
          }
          ap = new AudioPropertiesDeserializer().deserialize(entry.getValue(),
                  AudioProperties.class, context);
          audio = new Audio(name, isAutoPlay, ap);
          audios.add(audio);
        }
      }

      return new ContentObject(audios, videos);
    }
  }

  /**
   * Holds the parsed clip lists. The deserializer passes non-null lists, which lets hasAudio and
   * hasVideo call size() without a null check.
   */
  public static class ContentObject {
    private List<Audio> audios;
    private List<Video> videos;

    public ContentObject(List<Audio> audios, List<Video> videos) {
      this.audios = audios;
      this.videos = videos;
    }

    public List<Video> getVideos() {
      return videos;
    }

    public List<Audio> getAudios() {
      return audios;
    }

    public boolean hasAudio() {
      return audios.size() != 0;
    }

    public boolean hasVideo() {
      return videos.size() != 0;
    }
  }

  /**
   * Sizes stay raw strings such as "300px" or "auto"; the AdInfo getters convert them when asked.
   */
  static class AdLayout {
    String width;
    String height;
    String shadowColor;
    String shadowSize;

    @Override
    public String toString() {
      return "AdLayout [width=" + width + ", height=" + height + ", shadowColor=" + shadowColor
          + ", shadowSize=" + shadowSize + "]";
    }
  }

  /**
   * Gson maps each field by name, so a field name must match its JSON key. updateFrequency and
   * showTime are Integer so that an absent key stays null, letting the getters tell "missing"
   * apart from 0 and apply their defaults.
   */
  static class AdBean {

    /**
     * type success: ok, error, noAd type: normal, raw, splash, expandable code: errorCode errorText:
     * "text describing error or other info"
     */
    String status;
    String type;
    String reqId;
    String adId;
    String code;
    String errorText;

    Integer updateFrequency;
    Integer showTime;
    String vibration;
    String inAnimation;
    String outAnimation;
    AdLayout adLayout;
    String transparent;
    String clickToContinue;
    String locationCacheUpdateFrequency;
    String contentType;

    /**
     * Filled from the JSON key contentObject by the registered ContentObjectDeserializer.
     */
    ContentObject contentObject;
  }

  public AdInfo(String response) {
    adBean = createAdBean(response);
  }

  /**
   * A new Gson is built for each parse. Because of the registration, the contentObject value goes
   * through ContentObjectDeserializer instead of plain field mapping. Malformed JSON makes
   * fromJson throw, and that exception leaves the AdInfo constructor.
   */
  private AdBean createAdBean(String adJson) {
    GsonBuilder gsonBuilder = new GsonBuilder();
    gsonBuilder.registerTypeAdapter(ContentObject.class, new ContentObjectDeserializer());
    Gson gson = gsonBuilder.create();
    return gson.fromJson(adJson, AdBean.class);
  }

  /**
   * Returned as received; it is not checked against the STATUS_ constants here.
   */
  public String getStatus() {
    String status = null;
    if(adBean != null) {
      status = adBean.status;
    }
    return status;
  }

  public String getType() {
    String type = null;
    if(adBean != null) {
      type = adBean.type;
    }
    return type;
  }

  public String getRequestId() {
    String reqId = null;

    if(adBean != null) {
      reqId = adBean.reqId;
    }

    return reqId;
  }

  public String getAdId() {
    String adId = null;
    if(adBean != null) {
      adId = adBean.adId;
    }
    return adId;
  }

  public String getCode() {
    String code = null;
    if(adBean != null) {
      code = adBean.code;
    }
    return code;
  }

  public String getErrorText() {
    String errText = null;
    if(adBean != null) {
      errText = adBean.errorText;
    }
    return errText;
  }

  /**
   * Falls back to DEFAULT_UPDATE_FREQUENCY, 0, when the key is absent or no bean was parsed.
   */
  public int getUpdateFrequency() {
    int frequency = DEFAULT_UPDATE_FREQUENCY;
    if(adBean != null && adBean.updateFrequency != null) {
      frequency = adBean.updateFrequency;
    }
    return frequency;
  }

  public String getLocationCacheUpdateFrequency() {
    String cacheFreq = null;
    if(adBean != null) {
      cacheFreq = adBean.locationCacheUpdateFrequency;
    }
    return cacheFreq;
  }

  /**
   * Falls back to DEFAULT_SHOW_TIME, 30, when the key is absent or no bean was parsed.
   */
  public int getShowTime() {
    int showTime = DEFAULT_SHOW_TIME;
    if(adBean != null && adBean.showTime != null) {
      showTime = adBean.showTime;
    }
    return showTime;
  }

  /**
   * An absent vibration key means false. Otherwise only "true" in any letter case turns it on.
   */
  public boolean hasVibration() {
    boolean hasVibration = false;
    if(adBean != null && adBean.vibration != null) {
      hasVibration = parseBooleanString(adBean.vibration);
    }
    return hasVibration;
  }

  public String getInAnimation() {
    String inAnimation = null;
    if(adBean != null) {
      inAnimation = adBean.inAnimation;
    }
    return inAnimation;
  }

  public String getOutAnimation() {
    String outAnimation = null;
    if(adBean != null) {
      outAnimation = adBean.outAnimation;
    }
    return outAnimation;
  }

  /**
   * Returns the raw string, or "auto" when there is no layout or no width. Use
   * getAdLayoutWidthInPixels to get a number.
   */
  public String getAdLayoutWidth() {
    String width = SIZE_AUTO;
    if(adBean != null && adBean.adLayout != null && adBean.adLayout.width != null) {
      width = adBean.adLayout.width;
    }
    return width;
  }

  public String getAdLayoutHeight() {
    String height = SIZE_AUTO;
    if(adBean != null && adBean.adLayout != null && adBean.adLayout.height != null) {
      height = adBean.adLayout.height;
    }
    return height;
  }

  /**
   * "250px" gives 250. The result is null for "auto", for a missing width or layout, and for text
   * that is not a pixel count.
   */
  public Integer getAdLayoutWidthInPixels() {
    Integer width = null;
    if(adBean != null && adBean.adLayout != null) {
      width = parsePixelString(adBean.adLayout.width);
    }
    return width;
  }

  /**
   * Same rules as the width: "120px" gives 120, and "auto" or a missing height gives null.
   */
  public Integer getAdLayoutHeightInPixels() {
    Integer height = null;
    if(adBean != null && adBean.adLayout != null) {
      height = parsePixelString(adBean.adLayout.height);
    }
    return height;
  }

  public String getAdLayoutShadowColor() {
    String color = null;
    if(adBean != null && adBean.adLayout != null) {
      color = adBean.adLayout.shadowColor;
    }
    return color;
  }

  public String getAdLayoutShadow() {
    String shadowSize = null;
    if(adBean != null && adBean.adLayout != null) {
      shadowSize = adBean.adLayout.shadowSize;
    }
    return shadowSize;
  }

  /**
   * Parsed the same way as the sizes: "4px" gives 4, and a missing shadow gives null.
   */
  public Integer getAdLayoutShadowInPixels() {
    Integer shadowSize = null;
    if(adBean != null && adBean.adLayout != null) {
      shadowSize = parsePixelString(adBean.adLayout.shadowSize);
    }
    return shadowSize;
  }

  public String getContentType() {
    String contentType = null;
    if(adBean != null) {
      contentType = adBean.contentType;
    }
    return contentType;
  }

  /**
   * Unlike the other flags, this one defaults to true when the key is absent. Only "true" in any
   * case keeps it on once the key is present, so "no" gives false.
   */
  public boolean isTransparent() {
    boolean isTransparent = true;
    if(adBean != null && adBean.transparent != null) {
      isTransparent = parseBooleanString(adBean.transparent);
    }
    return isTransparent;
  }

  /**
   * Defaults to false; same parsing as the other flags.
   */
  public boolean isClickToContinue() {
    boolean clickToContinue = false;
    if(adBean != null && adBean.clickToContinue != null) {
      clickToContinue = parseBooleanString(adBean.clickToContinue);
    }
    return clickToContinue;
  }

  /**
   * True as soon as a content object was parsed, even if both of its lists are empty.
   * getVideoCount and getAudioCount give the actual numbers.
   */
  public boolean hasMediaContent() {
    return (adBean != null && adBean.contentObject != null);
  }

  public ContentObject getContentObject() {
    return adBean != null ? adBean.contentObject : null;
  }

  // String "200px" will return int 200
  private Integer parsePixelString(String intString) {
    Integer result = null;
    // Null, empty and "auto" in any case go straight to null. Every "px" is removed before
    // parsing, so "12.5px" and " 200px" (with a leading space) both fail, are logged and leave
    // null.
    if(StringUtils.isNotEmpty(intString) && !intString.equalsIgnoreCase(SIZE_AUTO)) {
      try {
        // Strip "px", try to parseInt
        result = Integer.parseInt(intString.replace("px", ""));
      } catch(NumberFormatException nfe) {
        // Something is wrong with the string
        nfe.printStackTrace();
      }
    }
    return result;
  }

  /**
   * Boolean.parseBoolean returns a primitive, so result is set to true or false on each call and
   * callers can unbox it.
   */
  private Boolean parseBooleanString(String boolString) {
    Boolean result = null;
    try {
      // Try to parse the string
      result = Boolean.parseBoolean(boolString);
    } catch(NumberFormatException nfe) {
      // Something is wrong with the string
      nfe.printStackTrace();
    }
    return result;
  }

  /**
   * Zero when no content was parsed or the video list is empty; otherwise the list size.
   */
  public int getVideoCount() {
    ContentObject contentObject = getContentObject();
    if(contentObject != null) {
      if(contentObject.hasVideo()) {
        return contentObject.getVideos().size();
      }
    }
    return 0;
  }

  /**
   * Zero when no content was parsed or the audio list is empty; otherwise the list size.
   */
  public int getAudioCount() {
    ContentObject contentObject = getContentObject();
    if(contentObject != null) {
      if(contentObject.hasAudio()) {
        return contentObject.getAudios().size();
      }
    }
    return 0;
  }
}
