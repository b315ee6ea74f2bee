package com.gardario.Music70s.radio;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of {@link AudioItem}s with a current index (0-based, -1 for none),
 * built by a {@link PlaylistExpander} and saved or loaded by a
 * {@link PlaylistLoader}.
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum PlaylistSource { AUTOMATIC }

	public enum AdvanceReason { MANUAL }

	private static final Random RANDOM = new Random();

	/** The identity of the list: the class name of the screen that owns it. */
	public String id;
	/** The name of the list, e.g. "Radio77098/radio_playlist_0". */
	public String name;
	/** The assets folder of asset tracks ({@code null} or empty for none). */
	public String folder;
	public PlaylistSource source;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	public String description;
	public String author;
	public String genre;
	public String category;
	public String image;
	public String imageUrl;
	public String creator;
	public String info;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;

	/**
	 * Does nothing: called before a playlist is handed over to the service.
	 */
	public static void prepare() {
	}

	/**
	 * Tells whether a list is expandable, that is whether its track files
	 * include URLs. Expandable lists are built (and expanded) by the playlist
	 * manager service and cached for a day; the others are built right away.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		for (String file : context.getResources().getStringArray(filesResId)) {
			if (URLUtil.isNetworkUrl(file)) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the previous track; before the first one comes the last one
	 * when all tracks repeat, else none (-1). From none it moves to the last.
	 */
	public void previous() {
		int index = ((currentIndex == -1) ? items.size() : currentIndex) - 1;
		if (index < 0 && repeatMode == RepeatMode.ALL_TRACKS) {
			index = items.size() - 1;
		}
		currentIndex = Math.max(index, -1);
	}

	/**
	 * Moves to the next track: a random other one in shuffle mode, else the
	 * following one; after the last one comes the first one when all tracks
	 * repeat, else none (-1). From none it moves to the first.
	 */
	public void next(AdvanceReason reason) {
		int size = items.size();
		if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
			int index = RANDOM.nextInt(size - 1);
			currentIndex = (currentIndex >= 0 && index >= currentIndex) ? index + 1 : index;
			return;
		}
		int index = currentIndex + 1;
		if (index >= size) {
			index = (repeatMode == RepeatMode.ALL_TRACKS && size > 0) ? 0 : -1;
		}
		currentIndex = index;
	}

	/**
	 * Tells whether the object is this very list.
	 */
	public boolean matches(Object object) {
		return this == object;
	}

	/**
	 * Tells whether the other list has this list's identity.
	 */
	public boolean isSameAs(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * Builds a {@link Playlist}. A screen fills it from its resource arrays
	 * with {@link #addTracks}; the playlist manager expands the arrays with
	 * {@link #expand}, which turns each "playlist" track into the streams of
	 * the .pls or .m3u it names.
	 */
	public static class PlaylistExpander {
		private static final Pattern PLS_FILE = Pattern.compile("(?i)File\\d+=(.*)");
		private static final Pattern PLS_KEY = Pattern.compile("\\w+=.*");

		private enum State { PENDING, RUNNING, DONE, CANCELLED }

		public String name;
		/** The class name of the owning screen; the list's id. */
		public String ownerClassName;
		public String folder;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String description;
		public String author;
		public String genre;
		public String category;
		public String image;
		public String imageUrl;
		public String creator;
		public String info;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile State state = State.PENDING;
		private boolean failed;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.ownerClassName = id;
			this.name = name;
		}

		/**
		 * Adds the tracks of the four parallel resource arrays as they are.
		 */
		public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesResId);
			String[] titles = res.getStringArray(titlesResId);
			String[] descriptions = res.getStringArray(descriptionsResId);
			String[] types = res.getStringArray(typesResId);
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.of(types[i])));
			}
			return this;
		}

		/**
		 * Adds the tracks of the four parallel arrays, replacing each
		 * "playlist" track by the streams its .pls or .m3u names. Stops at a
		 * cancel; a playlist that cannot be read makes {@link #build} fail.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			if (state == State.CANCELLED) {
				return this;
			}
			state = State.RUNNING;
			for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
				AudioItem.Type type = AudioItem.Type.of(types[i]);
				if (type != AudioItem.Type.PLAYLIST) {
					items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					continue;
				}
				try {
					for (String stream : readPlaylist(files[i])) {
						items.add(new AudioItem(stream, titles[i], descriptions[i], AudioItem.Type.STREAM));
					}
				} catch (IOException e) {
					e.printStackTrace();
					failed = true;
					break;
				}
			}
			if (state != State.CANCELLED) {
				state = State.DONE;
			}
			return this;
		}

		/**
		 * Reads the stream URLs of a .pls or .m3u file.
		 */
		private List<String> readPlaylist(String url) throws IOException {
			List<String> streams = new ArrayList<String>();
			URL base = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) base.openConnection();
			try {
				InputStream in = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null && state != State.CANCELLED) {
					line = line.trim();
					Matcher file = PLS_FILE.matcher(line);
					if (file.matches()) {
						streams.add(new URL(base, file.group(1).trim()).toString());
					} else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[")
							&& !PLS_KEY.matcher(line).matches()) {
						streams.add(new URL(base, line).toString());
					}
				}
			} finally {
				connection.disconnect();
			}
			return streams;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		/**
		 * Returns the built list, or {@code null} if it was cancelled or a
		 * playlist could not be read.
		 */
		public Playlist build() {
			if (failed || state == State.CANCELLED) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = ownerClassName;
			playlist.name = name;
			playlist.folder = folder;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.description = description;
			playlist.author = author;
			playlist.genre = genre;
			playlist.category = category;
			playlist.image = image;
			playlist.imageUrl = imageUrl;
			playlist.creator = creator;
			playlist.info = info;
			playlist.items.addAll(items);
			return playlist;
		}
	}

	/**
	 * Saves a {@link Playlist} to, and loads one from, a JSON file in the
	 * app's private storage.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { READY, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.READY;
		/** The time (ms) the loaded file was saved. */
		public long timestamp;

		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file; {@link #timestamp} is then set and
		 * {@link #createPlaylist} returns the list read.
		 *
		 * @throws java.io.FileNotFoundException if the file was never saved.
		 */
		public void load(Context context, String filename) throws IOException {
			state = LoaderState.LOADING;
			try {
				InputStream in = context.openFileInput(filename);
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
					StringBuilder text = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						text.append(line).append('\n');
					}
					playlist = fromJson(new JSONObject(text.toString()));
				} finally {
					in.close();
				}
			} catch (JSONException | IllegalArgumentException e) {
				setState(LoaderState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
			setState(LoaderState.LOADED);
		}

		private Playlist fromJson(JSONObject json) throws JSONException {
			timestamp = json.getLong("timestamp");
			Playlist list = new Playlist();
			list.id = json.optString("id", null);
			list.name = json.optString("name", null);
			list.folder = json.optString("folder", null);
			list.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
			list.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			list.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			list.description = json.optString("description", null);
			list.author = json.optString("author", null);
			list.genre = json.optString("genre", null);
			list.category = json.optString("category", null);
			list.image = json.optString("image", null);
			list.imageUrl = json.optString("imageUrl", null);
			list.creator = json.optString("creator", null);
			list.info = json.optString("info", null);
			JSONArray array = json.getJSONArray("items");
			for (int i = 0; i < array.length(); i++) {
				JSONObject itemJson = array.getJSONObject(i);
				AudioItem item = new AudioItem(itemJson.getString("uri"), itemJson.getString("title"),
						itemJson.getString("description"), AudioItem.Type.valueOf(itemJson.getString("type")));
				item.artist = itemJson.optString("artist", null);
				item.album = itemJson.optString("album", null);
				item.year = itemJson.optString("year", null);
				list.items.add(item);
			}
			return list;
		}

		/**
		 * Returns the {@link Playlist} read by {@link #load}.
		 */
		public Playlist createPlaylist(Context context) {
			return playlist;
		}

		/**
		 * Writes the list given to the constructor, stamped with the current
		 * time.
		 */
		public void save(Context context, String filename) throws IOException {
			state = LoaderState.SAVING;
			String text;
			try {
				text = toJson().toString();
			} catch (JSONException e) {
				setState(LoaderState.FAILED);
				throw new IOException(e);
			}
			try {
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(text.getBytes("UTF-8"));
				} finally {
					out.close();
				}
			} catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
			setState(LoaderState.SAVED);
		}

		private JSONObject toJson() throws JSONException {
			JSONObject json = new JSONObject();
			json.put("timestamp", System.currentTimeMillis());
			json.put("id", playlist.id);
			json.put("name", playlist.name);
			json.put("folder", playlist.folder);
			json.put("source", (playlist.source == null) ? null : playlist.source.name());
			json.put("shuffleMode", playlist.shuffleMode.name());
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("description", playlist.description);
			json.put("author", playlist.author);
			json.put("genre", playlist.genre);
			json.put("category", playlist.category);
			json.put("image", playlist.image);
			json.put("imageUrl", playlist.imageUrl);
			json.put("creator", playlist.creator);
			json.put("info", playlist.info);
			JSONArray array = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject itemJson = new JSONObject();
				itemJson.put("title", item.title);
				itemJson.put("artist", item.artist);
				itemJson.put("album", item.album);
				itemJson.put("year", item.year);
				itemJson.put("description", item.description);
				itemJson.put("uri", item.uri);
				itemJson.put("type", item.type.name());
				array.put(itemJson);
			}
			json.put("items", array);
			return json;
		}

		/** Sets the state unless the loader was cancelled meanwhile. */
		private void setState(LoaderState newState) {
			if (state != LoaderState.CANCELLED) {
				state = newState;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}
	}
}
