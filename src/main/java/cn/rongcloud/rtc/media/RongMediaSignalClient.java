/*
 * Talks to the RTC media server over HTTP. It posts the local SDP offer with the room's
 * subscriptions and resolution to get the server's answer and publish list, posts resolution
 * changes, and posts the exit request. One shared instance holds the RTC token, the media server
 * address and the backup addresses. The address is resolved lazily on the first request, either
 * from a configured URL containing "http" or from the RTC engine entry of the VoIP info. init must
 * run before an offer succeeds, because it supplies the Context used to read and write the cached
 * last-good IP in shared preferences.
 */
package cn.rongcloud.rtc.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RTCErrorCode;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.media.http.HttpClient;
import cn.rongcloud.rtc.media.http.Request;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.RongRTCAVInputStreamState;
import cn.rongcloud.rtc.stream.local.RongRTCLocalSourceManager;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;
import cn.rongcloud.rtc.utils.FinLog;

import io.rong.common.RLog;
import io.rong.common.fwlog.FwLog;
import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.RongIMClient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RongMediaSignalClient {
	private static final String RONG_RTC_MEDIA_PREFERENCE = "RongRTCMediaPreference";
	private static final String LAST_SUCCESS_IP = "lastSuccessIp";
	private static final String LAST_SUCCESS_IP_TIME = "lastSuccessIpTime";
	private static final String LAST_SUCCESS_MEDIA_SERVER_ADDRESS = "lastSuccessMediaServerAddress";
	private static long lastSuccessIpTime;
	private static String lastSuccessIp;
	private static String lastSuccessMediaServerAddress;
	private static final long TIME_OUT = 7200000;// 主动获取IP时间周期2小时
	private Context context;

	private static RongMediaSignalClient instance = new RongMediaSignalClient();

	/**
	 * Empty until getMediaServer resolves it. Each offer response also overwrites it with
	 * whichever address answered (primary, backup or cached IP), so later requests keep going to
	 * that address.
	 */
	private String mediaServer;

	private static String RONG_RTC_MEDIA_SERVER_URL = "";

	/**
	 * Filled by parseVoIPInfo and walked in order by index when an offer hits a socket timeout.
	 */
	private String[] mBackupMediaServer;
	/**
	 * The default value contains no "http", so parseVoIPInfo reads the VoIP info unless
	 * setMediaServerUrl has stored a URL that does.
	 */
	private static String RONG_RTC_CONFIG_SERVER_URL = "MESERVER";

	private static String TAG = RongMediaSignalClient.class.getSimpleName();

	private String CLIENT_VERSION = "1";

	private String EXCHANGE_SDP = "/exchange";

	private String CHANGERESOLUTION = "/server/resolution/change";

	private String EXIT = "/exit";

	/**
	 * Counts token refreshes for the offer: one refresh is allowed, and the count goes back to 0
	 * on success, on a second invalid token or on a refresh error.
	 */
	private int retry = 0;

	private String rtcToken;

	/**
	 * Only the callEngine entry whose engineType equals this value supplies mediaServer,
	 * maxStreamCount and the backups.
	 */
	private static final int ENGINE_RTC = 4;

	/**
	 * Stays 0 until parseVoIPInfo reads it; getMaxStreamCount then reports 30.
	 */
	private int maxStreamCount;

	private RongMediaSignalClient() {
	}

	/**
	 * Loads the cached IP, time and address into the static fields; a missing time reads as 0,
	 * which makes the cache count as expired. The stored context is reused later to persist new
	 * values.
	 */
	public void init(Context context) {
		this.context = context;
		SharedPreferences sharedPreferences = this.context.getSharedPreferences(RONG_RTC_MEDIA_PREFERENCE,
				Context.MODE_PRIVATE);
		lastSuccessIp = sharedPreferences.getString(LAST_SUCCESS_IP, null);
		lastSuccessIpTime = sharedPreferences.getLong(LAST_SUCCESS_IP_TIME, 0);
		lastSuccessMediaServerAddress = sharedPreferences.getString(LAST_SUCCESS_MEDIA_SERVER_ADDRESS, null);

	}

	public static RongMediaSignalClient getInstance() {
		return instance;
	}

	/**
	 * Starts a first attempt: isRetry is false, so IP caching and the cached-IP fallback are
	 * allowed, and index -1 makes backup 0 the first backup tried.
	 */
	public void sendSDPOffer(RongRTCRoom room, SessionDescription sessionDescription, ExchangeSDPCallback callback) {
		sendSDPOffer(room, sessionDescription, getMediaServer(), false, -1, callback);
	}

	/**
	 * isRetry marks a resend to a backup or to the cached IP; backupMSIndex is the backup now in
	 * use, -1 for the primary or the cached IP.
	 */
	private void sendSDPOffer(final RongRTCRoom rongRTCRoom, final SessionDescription sessionDescription,
			final String mediaServerAddress, final boolean isRetry, final int backupMSIndex,
			final ExchangeSDPCallback callback) {
		if (rongRTCRoom == null) {
			if (callback != null) {
				callback.onFailed(RTCErrorCode.RongRTCCodeNotInRoom);
			}
			return;
		}
		JSONObject jsonObject = new JSONObject();
		try {
			JSONObject subJsonObject = new JSONObject();
			subJsonObject.put("type", sessionDescription.type.name().toLowerCase());
			subJsonObject.put("sdp", sessionDescription.description);
			jsonObject.put("sdp", subJsonObject);
			jsonObject.put("subscribeList", parseSubscribeList(rongRTCRoom));
			jsonObject.put("resolutionInfo", RongRTCLocalSourceManager.getInstance().getResolutinInfo());
			FinLog.d(TAG, "sendSDPOffer sdpInfo: " + jsonObject);
			// The token is added after the log line, so the logged JSON does not contain it; the
			// same token is also sent as a header.
			jsonObject.put("token", rtcToken);
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
			}
		}

		Request request = new Request.Builder().url(mediaServerAddress + EXCHANGE_SDP).method("POST")
				.header("clientVersion", CLIENT_VERSION).header("App-Key", CenterManager.getInstance().getAppKey())
				.header("Token", getRtcToken()).header("RoomId", rongRTCRoom.getRoomId())
				.header("clientType", getClientType()).body(jsonObject.toString()).build();
		HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
			@Override
			public void onResponse(String response) {
				try {
					// Set before parsing, so even an error or unparsable response pins this
					// address for later requests.
					mediaServer = mediaServerAddress;
					JSONObject jsonObject = new JSONObject(response);
					RTCErrorCode errorCode = RTCErrorCode
							.valueOf(Integer.parseInt(jsonObject.getString("resultCode")));

					// Only a first-attempt response refreshes the IP cache; a retry answer came
					// from a backup or from the cached IP itself.
					if (!isRetry) {
						cacheLastSuccessIpIfNeeded();
					}

					if (errorCode == RTCErrorCode.RongRTCCodeServerOK) {
						FinLog.d(TAG, "sendSDPOffer success");
						retry = 0;
						JSONObject sdpObject = jsonObject.getJSONObject("sdp");
						String sdpDescription = sdpObject.getString("sdp");
						String sdpType = sdpObject.getString("type");

						// Any type other than "offer", including an empty one, yields ANSWER.
						SessionDescription.Type type = SessionDescription.Type.ANSWER;
						if (!TextUtils.isEmpty(sdpType)) {
							if (sdpType.equals("answer")) {
								type = SessionDescription.Type.ANSWER;
							} else if (sdpType.equals("offer")) {
								type = SessionDescription.Type.OFFER;
							}
						}
						SessionDescription remoteSdpDescription = new SessionDescription(type, sdpDescription);

						JSONArray publishArray = jsonObject.getJSONArray("publishList");
						FinLog.d(TAG, "sendSDPOffer success");

						List<MediaResourceInfo> publishList = parsePublishList(publishArray);
						if (callback != null) {
							callback.onSuccess(remoteSdpDescription, publishList);
						}
					} else if (errorCode == RTCErrorCode.RongRTCCodeTokenInvalid) {
						// A second consecutive invalid-token reply is reported, which stops an
						// endless refresh loop.
						if (retry > 0) {
							if (callback != null) {
								callback.onFailed(RTCErrorCode.RongRTCCodeTokenInvalid);
							}
							retry = 0;
						} else {
							retry++;
							IMLibRTCClient.getInstance().getRTCToken(rongRTCRoom.getRoomId(),
									new RongIMClient.ResultCallback<String>() {
										@Override
										public void onSuccess(String token) {
											rtcToken = token;
											// Resends through the public overload, which uses the
											// address that just answered with isRetry false and
											// index -1.
											sendSDPOffer(rongRTCRoom, sessionDescription, callback);
										}

										@Override
										public void onError(RongIMClient.ErrorCode errorCode) {
											retry = 0;
											FinLog.e(TAG, "getRTCToken: " + errorCode);
											if (callback != null) {
												callback.onFailed(RTCErrorCode.RongRTCTokenError);
											}
										}
									});
						}

					} else if (errorCode == RTCErrorCode.RongRTCCodeJsonFormatError
							|| errorCode == RTCErrorCode.RongRTCCodeSdpFormatError
							|| errorCode == RTCErrorCode.RongRTCCodeUdpChannelError
							|| errorCode == RTCErrorCode.RongRTCCodeHeaderMissing
							|| errorCode == RTCErrorCode.RongRTCCodeNotFound
							|| errorCode == RTCErrorCode.RongRTCCodeAuthHostError
							|| errorCode == RTCErrorCode.RongRTCCodeUndefined
							|| errorCode == RTCErrorCode.RongRTCCodeAppKeyInvalid) {
						// These server codes are reported as they are, with no retry.
						FinLog.e(TAG, "sendSDPOffer server errorCode: " + errorCode);
						if (callback != null) {
							callback.onFailed(errorCode);
						}
					} else if (callback != null) {
						// A result code outside the handled groups fails with that code too.
						callback.onFailed(errorCode);
					}
				} catch (Exception e) {
					// A missing field, a non-numeric resultCode or any other parse failure becomes
					// SignalRequestError.
					FinLog.e(TAG, "sendSDPOffer JSONException exception: " + e);
					if (callback != null) {
						callback.onFailed(RTCErrorCode.RongRTCCodeSignalRequestError);
					}
				}
			}

			@Override
			public void onFailure(int errorCode) {
				// Every non-IOException HTTP failure is reported as a timeout error, whatever its
				// code.
				FinLog.e(TAG, "sendSDPOffer onFailure errorCode: " + errorCode);
				if (callback != null) {
					callback.onFailed(RTCErrorCode.RongRTCCodeHttpTimeoutError);
				}
			}

			@Override
			public void onError(IOException exception) {
				FinLog.e(TAG, "sendSDPOffer onError exception: " + exception);
				// Walks the backups on timeouts. With 3 backups, the primary (index -1) times out
				// and backup 0 is tried, then 1, then 2; a timeout at index 2 stops because 3 is
				// not greater than 3, and the request fails.
				if (exception instanceof SocketTimeoutException && mBackupMediaServer != null
						&& mBackupMediaServer.length > backupMSIndex + 1) {// 下一个ms
					FinLog.i(TAG, "sendSDPOffer retry with mBackupMediaServer: "
							+ mBackupMediaServer[backupMSIndex + 1]);
					sendSDPOffer(rongRTCRoom, sessionDescription, mBackupMediaServer[backupMSIndex + 1], true,
							backupMSIndex + 1, callback);
					return;
				}

				// A DNS failure on the first attempt retries once against the cached IP. Backup
				// retries carry isRetry true, so they never reach this branch; a timeout on the
				// cached IP then starts the backup walk at 0.
				if (!isRetry && exception instanceof UnknownHostException
						&& !TextUtils.isEmpty(lastSuccessIp)) {
					sendSDPOffer(rongRTCRoom, sessionDescription, lastSuccessIp, true, -1, callback);
					return;
				}

				if (callback != null) {
					callback.onFailed(RTCErrorCode.RongRTCCodeSignalRequestError);
				}
			}
		});
	}

	private void changeResolution(String roomId, HttpClient.ResultCallback callback) {
		changeResolution(roomId, getMediaServer(), false, callback);
	}

	/**
	 * Posts only the local resolution info under the current token and room; the caller's callback
	 * gets the raw HTTP outcome.
	 */
	private void changeResolution(final String roomId, final String mediaServerAddress, final boolean isRetry,
			HttpClient.ResultCallback callback) {
		JSONObject jsonObject = RongRTCLocalSourceManager.getInstance().getResolutinInfo();
		JSONObject finalJsonObject = new JSONObject();
		try {
			finalJsonObject.put("resolutionInfo", jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Request request = new Request.Builder().url(mediaServerAddress + CHANGERESOLUTION).method("POST")
				.header("clientVersion", CLIENT_VERSION).header("App-Key", CenterManager.getInstance().getAppKey())
				.header("Token", getRtcToken()).header("RoomId", roomId).header("clientType", getClientType())
				.body(finalJsonObject.toString()).build();
		HttpClient.getDefault().request(request, callback);
	}

	private String getClientType() {
		// Produces "Android|<device model>|<OS release>".
		return "Android|" + Build.MODEL + "|" + Build.VERSION.RELEASE;
	}

	/**
	 * Lists only streams that are SUBSCRIBING or SUBSCRIBED. Video entries add simulcast 1 when
	 * getSimulcast is "1" and 2 otherwise; audio entries carry just the uri. An entry that raises
	 * JSONException is dropped silently.
	 */
	private JSONArray parseSubscribeList(RongRTCRoom rongRTCRoom) {
		JSONArray subscribeJsonArray = new JSONArray();
		Collection<RongRTCRemoteUser> rongRemoteUsers = rongRTCRoom.getRemoteUsers().values();
		for (RongRTCRemoteUser remoteUser : rongRemoteUsers) {
			List<RongRTCAVInputStream> streams = remoteUser.getRemoteAVStreams();
			for (RongRTCAVInputStream rongRTCAVInputStream : streams) {
				if (rongRTCAVInputStream.getAVInputStreamState().equals(RongRTCAVInputStreamState.SUBSCRIBING)
						|| rongRTCAVInputStream.getAVInputStreamState()
								.equals(RongRTCAVInputStreamState.SUBSCRIBED)) {
					try {
						JSONObject subscribeJson = new JSONObject();
						subscribeJson.put("uri", rongRTCAVInputStream.getMediaUrl());
						if (MediaType.VIDEO.equals(rongRTCAVInputStream.getMediaType())) {
							if (rongRTCAVInputStream.getSimulcast().equals("1")) {
								subscribeJson.put("simulcast", 1);
							} else {
								subscribeJson.put("simulcast", 2);
							}
						}
						subscribeJsonArray.put(subscribeJson);
					} catch (JSONException e) {

					}
				}
			}
		}
		Log.i(TAG, "parseSubscribeList () SubscribeList : " + subscribeJsonArray.toString());
		return subscribeJsonArray;
	}

	/**
	 * Entries that raise JSONException are logged and skipped, so the list can be shorter than the
	 * array.
	 */
	private List<MediaResourceInfo> parsePublishList(JSONArray publishArray) {
		List<MediaResourceInfo> mediaResourceInfos = null;
		if (publishArray != null) {
			mediaResourceInfos = new ArrayList<>();
			for (int i = 0; i < publishArray.length(); i++) {
				try {
					JSONObject object = (JSONObject) publishArray.get(i);
					MediaResourceInfo mediaResourceInfo = new MediaResourceInfo(object);
					mediaResourceInfos.add(mediaResourceInfo);
				} catch (JSONException e) {
					FinLog.v(TAG, "e.getMessage() = " + e.getMessage());
				}
			}
		}
		FinLog.v(TAG, "parsePublishList size: " + mediaResourceInfos.size());
		return mediaResourceInfos;
	}

	public void quit(final String roomId, final QuitCallback callback) {
		quit(roomId, getMediaServer(), false, callback);
	}

	private void quit(final String roomId, final String mediaServerAddress, final boolean isRetry,
			final QuitCallback callback) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("token", getRtcToken());
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
			}
		}

		Request request = new Request.Builder().url(mediaServerAddress + EXIT).method("POST")
				.header("clientVersion", CLIENT_VERSION).header("App-Key", CenterManager.getInstance().getAppKey())
				.header("Token", getRtcToken()).header("RoomId", roomId).header("clientType", getClientType())
				.body(jsonObject.toString()).build();
		HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					String resultCode = jsonObject.getString("resultCode");
					// Only the exact string "10000" counts as success; any other code, a parse
					// error or any HTTP failure maps to HttpError.
					if (resultCode.equals("10000")) {
						if (callback != null) {
							callback.onSuccess();
						}
					} else {
						if (callback != null) {
							callback.onFailed(RTCErrorCode.RongRTCCodeHttpError);
						}
					}
				} catch (JSONException e) {
					if (callback != null) {
						callback.onFailed(RTCErrorCode.RongRTCCodeHttpError);
					}
				}
			}

			@Override
			public void onFailure(int errorCode) {
				if (callback != null) {
					callback.onFailed(RTCErrorCode.RongRTCCodeHttpError);
				}
			}

			@Override
			public void onError(IOException exception) {

				// Same single cached-IP fallback as the offer; exit has no backup walk.
				if (!isRetry && exception instanceof UnknownHostException
						&& !TextUtils.isEmpty(lastSuccessIp)) {
					quit(roomId, lastSuccessIp, true, callback);
					return;
				}

				if (callback != null) {
					callback.onFailed(RTCErrorCode.RongRTCCodeHttpError);
				}
			}
		});
	}

	/**
	 * Takes effect only when mediaServer is empty, for example after release, because
	 * getMediaServer resolves only then.
	 */
	public static void setMediaServerUrl(String url) {
		RONG_RTC_CONFIG_SERVER_URL = url;
	}

	private String getRtcToken() {
		return rtcToken;
	}

	public void setRtcToken(String token) {
		FinLog.i(TAG, "setRtcToken");
		this.rtcToken = token;
	}

	/**
	 * Resolves lazily. If parseVoIPInfo finds nothing, mediaServer stays empty and the next call
	 * tries again.
	 */
	private String getMediaServer() {
		if (TextUtils.isEmpty(mediaServer)) {
			parseVoIPInfo();
			FinLog.i(TAG, "mediaServer:: " + mediaServer);
		}
		return mediaServer;
	}

	public int getMaxStreamCount() {
		if (maxStreamCount == 0) {
			return 30;
		}
		return maxStreamCount;
	}

	/**
	 * A configured URL containing "http" wins. Otherwise every callEngine entry with engineType 4
	 * overwrites the fields, so the last match wins. All errors, including the RuntimeException
	 * thrown on empty info, are caught and logged, and the fields keep their previous values.
	 */
	private void parseVoIPInfo() {
		if (RONG_RTC_CONFIG_SERVER_URL.contains("http")) {
			mediaServer = RONG_RTC_CONFIG_SERVER_URL;
			FinLog.i(TAG, "Change mediaServer as configured: " + mediaServer);
			return;
		}

		try {
			String resultString = IMLibRTCClient.getInstance().getVoIPInfo();
			if (TextUtils.isEmpty(resultString)) {
				FinLog.e(TAG, "Can't get VoIP info: please check whether is VoIP service available!!");
				throw new RuntimeException("VoIP service is not available");
			}
			JSONObject json = new JSONObject(resultString);
			JSONArray res = json.getJSONArray("callEngine");
			int engineLength = res.length();
			for (int i = 0; i < engineLength; i++) {
				JSONObject object = (JSONObject) res.get(i);
				int engineType = object.getInt("engineType");
				if (engineType == ENGINE_RTC) {
					mediaServer = object.getString("mediaServer");
					maxStreamCount = object.getInt("maxStreamCount");
					JSONArray backupMediaServers = object.optJSONArray("backupMediaServer");
					FinLog.i(TAG, "backupMediaServers::" + backupMediaServers);
					if (backupMediaServers != null) {
						int backupSize = backupMediaServers.length();
						if (backupMediaServers.length() != 0) {
							// This sets the shared HttpClient connect timeout to 3000 ms for all
							// later requests whenever backups exist, so a dead server times out
							// sooner and the offer moves on to the next backup.
							HttpClient.CONNECT_TIME_OUT = 3000;
						}
						// An empty array still replaces the field with a zero-length array, which
						// gives the timeout branch no backup to try.
						mBackupMediaServer = new String[backupSize];
						for (int index = 0; index < backupSize; index++) {
							mBackupMediaServer[index] = backupMediaServers.optString(index);
							FinLog.d(TAG, "mBackupMediaServer[" + index + "] = " + mBackupMediaServer[index]);
						}
					}
				}
			}
		} catch (Exception e) {
			FinLog.e(TAG, "parseVoIPInfo error: " + e.getMessage());
		}
	}

	/**
	 * Forces the next request to resolve the server and backups again and to need a new token; the
	 * static IP cache and maxStreamCount are kept.
	 */
	public void release() {
		rtcToken = null;
		mediaServer = null;
		mBackupMediaServer = null;
	}

	/**
	 * Skips when the last cache is younger than 2 hours and holds an IP for the same server address.
	 * Otherwise it does a DNS lookup on the calling thread and persists the IP, time and address
	 * together.
	 */
	private void cacheLastSuccessIpIfNeeded() {
		long curTime = System.currentTimeMillis();
		// Cached one hour ago for the same address: 3,600,000 < 7,200,000 and the addresses match,
		// so it returns. Cached three hours ago, or for another server, it resolves again.
		if (curTime - lastSuccessIpTime < TIME_OUT
				&& (!TextUtils.isEmpty(lastSuccessIp) && getMediaServer().equals(lastSuccessMediaServerAddress))) {
			return;
		}
		String ip = getHostIp();
		// A failed lookup stores nothing and leaves the old cache in place; the three values are
		// written in one commit.
		if (!TextUtils.isEmpty(ip)) {
			SharedPreferences sharedPreferences = context.getSharedPreferences(RONG_RTC_MEDIA_PREFERENCE,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			lastSuccessIp = ip;
			lastSuccessIpTime = curTime;
			lastSuccessMediaServerAddress = getMediaServer();
			editor.putString(LAST_SUCCESS_IP, ip);
			editor.putLong(LAST_SUCCESS_IP_TIME, curTime);
			editor.putString(LAST_SUCCESS_MEDIA_SERVER_ADDRESS, lastSuccessMediaServerAddress);
			editor.commit();
		}
	}

	private String getHostIp() {
		try {
			URL url = new URL(getMediaServer());
			InetAddress inetAddress = InetAddress.getByName(url.getHost());
			String hostAddress = inetAddress.getHostAddress();
			hostAddress = url.getProtocol() + "://" + hostAddress;
			if (url.getPort() == -1 || url.getPort() == url.getDefaultPort()) {
				return hostAddress;
			} else {
				return hostAddress + ":" + url.getPort();
			}
		} catch (MalformedURLException e) {
			FwLog.write(2, 2048, "L-dns_parse-F", "catch", new Object[]{"MalformedURLException"});
			RLog.e(TAG, "MalformedURLException ", e);
		} catch (UnknownHostException e) {
			FwLog.write(2, 2048, "L-dns_parse-F", "catch", new Object[]{"UnknownHostException"});
			RLog.e(TAG, "UnknownHostException ", e);
		} catch (Exception e) {
			FwLog.write(2, 2048, "L-dns_parse-F", "catch|stacks", "Exception", FwLog.stackToString(e));
		}
		return null;
	}

	/**
	 * Fire-and-forget: each outcome is only logged. A response without resultCode maps through
	 * valueOf(-1).
	 */
	public void onResloutionChanged(String roomId) {
		changeResolution(roomId, new HttpClient.ResultCallback() {
			@Override
			public void onResponse(String response) {
				JSONObject jsonObject = null;
				String resultCodeStr = null;
				try {
					jsonObject = new JSONObject(response);
					resultCodeStr = jsonObject.getString("resultCode");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A non-numeric resultCode would throw here, outside the JSONException catch.
				RTCErrorCode errorCode = RTCErrorCode.valueOf(resultCodeStr == null ? -1 : Integer.parseInt(resultCodeStr));
				if (errorCode == RTCErrorCode.RongRTCCodeServerOK) {
					FinLog.v(TAG, "onResloutionChanged() success");
				} else {
					FinLog.v(TAG, "onResloutionChanged() failed errorCode: " + errorCode);
				}
			}

			@Override
			public void onFailure(int errorCode) {
				FinLog.v(TAG, "onResloutionChanged() onFailure() errorCode: " + errorCode);
			}

			@Override
			public void onError(IOException exception) {
				FinLog.v(TAG, "onResloutionChanged() onError() exception: " + exception.toString());
			}
		});
	}
}
