/*
 * Parses SRT/VTT, SMI and LRC text in Java into one list of cues and answers the native calls from
 * it: newNativeContext ignores its size and always returns 1, getTrackCountNative gives at most
 * one track, getTrackNative ignores its index and reports an empty language, selectTrackNative and
 * deselectTrackNative only switch that one track on or off, and exportVTTNative accepts track 0
 * only. Sync and seek both look the cue up at the time minus the delay, and they call
 * onSubtitleChanged only when the shown text changes.
 */
package com.peldavo.nplayer.shadows;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the native subtitle engine behind com.peldavo.nplayer.media.Subtitle: one text track
 * read from SRT/VTT (start --> end), SMI (SYNC Start=ms) or LRC ([mm:ss.xx] tags, a line's cue lasting until the
 * next; header tags such as [ti:] are not lines) text; sync/seek report the cue text at a
 * time through the callback the native code calls (onSubtitleChanged); exportVTT writes the cues as
 * WebVTT. No styling, no bitmaps.
 */
@Implements(className = "com.peldavo.nplayer.media.Subtitle", isInAndroidSdk = false)
public class ShadowSubtitle {

	private static final Pattern SRT_TIME = Pattern.compile("(\\d+):(\\d\\d):(\\d\\d)[,.](\\d\\d\\d)\\s*-->\\s*(\\d+):(\\d\\d):(\\d\\d)[,.](\\d\\d\\d)");
	private static final Pattern LRC_TAG = Pattern.compile("\\[(\\d+):(\\d\\d)(?:[.:](\\d{1,3}))?\\]");
	private static final Pattern SMI_SYNC = Pattern.compile("(?is)<sync\\s+start\\s*=\\s*\"?(\\d+)\"?[^>]*>(.*?)(?=<sync|</body|$)");

	@RealObject
	private Object realSubtitle;

	private final List<double[]> mTimes = new ArrayList<>();
	private final List<String> mTexts = new ArrayList<>();
	private String mFormat;
	private boolean mEnabled = true;
	private double mDelay;
	private String mShown = "";

	@Implementation
	protected long newNativeContext(int width, int height) {
		return 1;
	}

	@Implementation
	protected boolean loadNative(String path, String extension) {
		try {
			byte[] bytes = Files.readAllBytes(Paths.get(path));
			CharsetMatch match = new CharsetDetector().setText(bytes).detect();
			return loadFromStringNative(new String(bytes, match != null ? match.getName() : "UTF-8"), extension);
		} catch (Exception e) {
			return false;
		}
	}

	@Implementation
	protected boolean loadFromStringNative(String text, String format) {
		mTimes.clear();
		mTexts.clear();
		mFormat = format == null ? "" : format.toLowerCase();
		if (mFormat.startsWith("smi") || mFormat.equals("sami")) {
			Matcher m = SMI_SYNC.matcher(text);
			while (m.find()) {
				String line = m.group(2).replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]*>", "")
						.replace("&nbsp;", " ").trim();
				addUntilNext(Long.parseLong(m.group(1)), line);
			}
		} else if (mFormat.equals("lrc")) {
			// a line may carry several time tags ([00:12.00][01:30.50]text); cues are played in time order
			TreeMap<Double, String> cues = new TreeMap<>();
			for (String line : text.replace("\r", "").split("\n")) {
				Matcher m = LRC_TAG.matcher(line);
				List<Double> starts = new ArrayList<>();
				int end = 0;
				while (m.find(end) && m.start() == end) {
					double fraction = m.group(3) == null ? 0 : Double.parseDouble("0." + m.group(3));
					starts.add((Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2)) + fraction) * 1000);
					end = m.end();
				}
				for (double start : starts)
					cues.put(start, line.substring(end).trim());
			}
			for (Map.Entry<Double, String> cue : cues.entrySet())
				addUntilNext(cue.getKey(), cue.getValue());
		} else {
			for (String block : text.replace("\r", "").split("\n\\s*\n")) {
				Matcher m = SRT_TIME.matcher(block);
				if (!m.find())
					continue;
				mTimes.add(new double[] {ms(m, 1), ms(m, 5)});
				mTexts.add(block.substring(m.end()).trim().replaceAll("<[^>]*>", ""));
			}
		}
		return !mTimes.isEmpty();
	}

	/** A cue from start until the next cue's start (the last one lasts to the end). */
	private void addUntilNext(double start, String line) {
		if (!mTimes.isEmpty())
			mTimes.get(mTimes.size() - 1)[1] = start;
		mTimes.add(new double[] {start, Double.MAX_VALUE});
		mTexts.add(line);
	}

	private static double ms(Matcher m, int g) {
		return ((Long.parseLong(m.group(g)) * 60 + Long.parseLong(m.group(g + 1))) * 60 + Long.parseLong(m.group(g + 2))) * 1000
				+ Long.parseLong(m.group(g + 3));
	}

	private int cueAt(double ms) {
		for (int i = 0; i < mTimes.size(); i++)
			if (ms >= mTimes.get(i)[0] && ms < mTimes.get(i)[1])
				return i;
		return -1;
	}

	@Implementation
	protected void syncNative(double ptsSec) {
		int i = mEnabled ? cueAt(ptsSec * 1000 - mDelay) : -1;
		String text = i < 0 ? "" : mTexts.get(i);
		if (!text.equals(mShown)) {
			mShown = text;
			ReflectionHelpers.callInstanceMethod(realSubtitle, "onSubtitleChanged", ClassParameter.from(String.class, text));
		}
	}

	@Implementation
	protected void seekNative(double posSec) {
		syncNative(posSec);
	}

	@Implementation
	protected int getTrackCountNative() {
		return mTimes.isEmpty() ? 0 : 1;
	}

	@Implementation
	protected String getTrackNative(int index) {
		return "{\"name\":\"" + mFormat.toUpperCase() + "\",\"language\":\"\",\"dataType\":\"text\",\"enabled\":" + mEnabled + "}";
	}

	@Implementation
	protected void selectTrackNative(int index) {
		mEnabled = true;
	}

	@Implementation
	protected void deselectTrackNative(int index) {
		mEnabled = false;
	}

	@Implementation
	protected boolean exportVTTNative(int trackId, String path) {
		if (trackId != 0 || mTimes.isEmpty())
			return false;
		StringBuilder vtt = new StringBuilder("WEBVTT\n");
		for (int i = 0; i < mTimes.size(); i++)
			vtt.append('\n').append(vttTime(mTimes.get(i)[0])).append(" --> ")
					.append(vttTime(Math.min(mTimes.get(i)[1], 359999999))).append('\n').append(mTexts.get(i)).append('\n');
		try {
			Files.write(Paths.get(path), vtt.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static String vttTime(double ms) {
		long t = (long) ms;
		return String.format(java.util.Locale.ROOT, "%02d:%02d:%02d.%03d", t / 3600000, t / 60000 % 60, t / 1000 % 60, t % 1000);
	}

	@Implementation
	protected double getDelayNative() {
		return mDelay;
	}

	@Implementation
	protected void setDelayNative(double delay) {
		mDelay = delay;
	}
}
