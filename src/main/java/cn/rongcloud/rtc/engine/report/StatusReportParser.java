/*
 * Turns one batch of WebRTC StatsReport entries into a StatusReport plus audio level strings, and
 * hands them to the single static RongRTCStatusReportListener on the UI thread. parse runs
 * parseStatusReport, which walks every report. It builds per-track StatusBean entries for sent and
 * received audio and video, reads the active candidate pair's round-trip time and the audio
 * levels, and then turns cumulative byte and packet counters into per-interval bit rates and loss
 * rates. It does this by subtracting the values kept from the previous call in preStatusReport and
 * the *_lastTime fields. Because of that stored state, results depend on calls arriving in
 * sequence on one parser instance.
 */
package cn.rongcloud.rtc.engine.report;

import android.text.TextUtils;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.core.StatsReport;
import cn.rongcloud.rtc.events.RongRTCStatusReportListener;
import cn.rongcloud.rtc.stream.local.RongRTCCapture;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.HashMap;
import java.util.Map;

public class StatusReportParser {
    private static final String googRtt = "googRtt";
    private static final String bytesSent = "bytesSent";
    private static final String packetsSentStr = "packetsSent";
    private static final String packetsLost = "packetsLost";
    private static final String mediaType_audio = "[mediaType: audio]";
    private static final String packetsReceived = "packetsReceived";
    private static final String bytesReceived = "bytesReceived";
    private static final String audioInputLevelStr = "audioInputLevel";
    private static final String audioOutputLevel = "audioOutputLevel";


    private static final String googCandidatePair = "googCandidatePair";
    private static final String googActiveConnection_true = "[googActiveConnection: true]";

    private static final String ssrc = "ssrc";
    private static final String googCodecName = "googCodecName";
    private static final String mediaType = "mediaType";
    private static final String googTrackId = "googTrackId";
    private static final String googFrameWidthReceived = "googFrameWidthReceived";
    private static final String googFrameHeightReceived = "googFrameHeightReceived";
    private static final String googFrameRateReceived = "googFrameRateReceived";
    private static final String googFrameWidthSent = "googFrameWidthSent";
    private static final String googFrameHeightSent = "googFrameHeightSent";
    private static final String googFrameRateSent = "googFrameRateSent";
    /**
     * Mapped input level of the local sending audio. It is kept across parses and left unchanged
     * when a batch has no sending audio report.
     */
    private String audioInputLevel;
    /**
     * Maps a user ID to that user's mapped output level. Entries persist across parses and are
     * overwritten per user, never removed here.
     */
    private HashMap<String, String> audioReceivedLevel =
            new HashMap<>();

    /**
     * Both rates are reset to 0 at the start of each parseStatusReport and then set from counter
     * differences at its end.
     */
    private int packetSendLossRate = 0;
    private int packetRcvLossRate = 0;

    /**
     * The send counters are assigned, not summed, so when there are several sending reports the
     * last one in the array sets them.
     */
    int packetsSent = 0;
    int packetsSendLost = 0;
    int packetsSent_lastTime = 0;
    int packetsSendLost_lastTime = 0;

    /**
     * The receive counters are summed over all receiving reports of a batch and reset at the start
     * of each parse.
     */
    int packetsRcv = 0;
    int packetsRcvLost = 0;
    int packetsRcv_lastTime = 0; //上一次的总包数
    int packetsRcvLost_lastTime = 0;//上一次的丢包
    /**
     * Maps a raw audio level divided by 1000 to a 0 to 9 scale. Its 33 entries accept raw levels 0
     * to 32999; for example 12500 gives index 12 and level 6.
     */
    int[] currentLevel = {0, 1, 2, 3, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9};

    /**
     * The previous parse's result, used as the baseline for bit rates and loss rates. It starts
     * empty, so on the first parse bit rates equal the cumulative totals and loss rates are 0.
     */
    private StatusReport preStatusReport = new StatusReport();
    /**
     * Static, so one listener is shared by every parser instance.
     */
    public static RongRTCStatusReportListener eventsListener;

    public void parse(StatsReport[] reports, HashMap<String, String> ssrc_userID_TrackIDMap) {
        // With no listener nothing is parsed, so the stored baselines stay at the last parsed
        // batch and the next rates span the whole gap.
        if (eventsListener != null) {
            parseStatusReport(reports, ssrc_userID_TrackIDMap);
            // The posted callbacks check the listener again because it may be unregistered before
            // the UI thread runs them. The level map is passed as a copy, which a later parse on
            // the stats thread does not change.
            final HashMap<String, String> receivedLevel = new HashMap<>(audioReceivedLevel);
            CenterManager.getInstance().getUiHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (eventsListener != null) {
                        eventsListener.onAudioReceivedLevel(receivedLevel);
                        if (!RongRTCCapture.getInstance().isMuteAudio()) {    //判断mute状态下，采集的音量是否应该显示
                            // audioInputLevel is read from the field when the runnable runs, not
                            // copied, so it may already hold a later batch's value.
                            eventsListener.onAudioInputLevel(audioInputLevel);
                        }
                    }
                }
            });
        }
    }

    /**
     * 解析性能报表数据
     *
     * @param reports                reports
     * @param ssrc_userID_TrackIDMap ssrc_userID_TrackIDMap
     */
    private void parseStatusReport(StatsReport[] reports, HashMap<String, String> ssrc_userID_TrackIDMap) {
        // The receive counters restart at 0 because this batch rebuilds them by summing. The send
        // counters are not reset and keep the last batch's values if no sending report appears.
        packetSendLossRate = 0;
        packetRcvLossRate = 0;
        packetsRcv = 0;
        packetsRcvLost = 0;
        // A new object is made on each call, so the one posted to the listener and later kept as
        // preStatusReport is not changed by the next parse.
        final StatusReport finalStatusReport = new StatusReport();
        finalStatusReport.bitRateRcv = 0L;
        finalStatusReport.bitRateSend = 0L;

        for (StatsReport report : reports) {
            try {
                // One ssrc report can match both the receive block and the send block, since each
                // test looks for a counter name anywhere in the report's text.
                if (report.type.equals(ssrc)) { // 音视频媒体Track报表
                    // 远端媒体流Track信息
                    if (report.toString().contains(packetsReceived)) {
                        StatusBean statusBeanRcv = new StatusBean();
                        statusBeanRcv.isSend = false;
                        String mId = "";
                        for (StatsReport.Value value : report.values) {
                            String name = value.name;
                            switch (name) {
                                case googTrackId:
                                    mId = value.value;
                                    break;
                                case googCodecName:
                                    statusBeanRcv.codecName = value.value;
                                    break;
                                case mediaType:
                                    statusBeanRcv.mediaType = value.value;
                                    break;
                                case googRtt:
                                    statusBeanRcv.rtt = toInt(value.value);
                                    break;
                                case bytesReceived:
                                    // Converts cumulative bytes to kilobits: 128000 bytes times 8
                                    // over 1024 gives 1000. toInt returns 0 for counts past the
                                    // int range.
                                    statusBeanRcv.totalBitRate = toInt(value.value) * 8L / 1024;
                                    break;
                                case googFrameRateReceived:
                                    statusBeanRcv.frameRate = toInt(value.value);
                                    break;
                                case googFrameWidthReceived:
                                    statusBeanRcv.frameWidth = toInt(value.value);
                                    break;
                                case googFrameHeightReceived:
                                    statusBeanRcv.frameHeight = toInt(value.value);
                                    break;
                                case packetsLost:
                                    statusBeanRcv.packetsLost = toInt(value.value);
                                    // This case and the packetsReceived case also feed the
                                    // batch-wide totals for packetRcvLossRate, summed over every
                                    // receiving report.
                                    packetsRcvLost += toInt(value.value);
                                    break;
                                case packetsReceived:
                                    statusBeanRcv.packets = toInt(value.value);
                                    packetsRcv += toInt(value.value);
                                default:
                                    break;
                            }

                        }
                        // Reports whose track ID is not in the map are left out of the per-user
                        // results but still count toward the receive totals above.
                        if (ssrc_userID_TrackIDMap.containsKey(mId)) {
                            statusBeanRcv.id = ssrc_userID_TrackIDMap.get(mId);
                            // Reports are split by the audio media-type text, and anything else is
                            // treated as video. In both branches, several reports for one user are
                            // merged by adding the older cumulative totals onto the newest bean,
                            // which then replaces the older one, so codec, frame and rtt come from
                            // the last report.
                            if (report.toString().contains(mediaType_audio)) {
                                // 音频
                                if (finalStatusReport.statusAudioRcvs.get(statusBeanRcv.id) == null) {
                                    finalStatusReport.statusAudioRcvs.put(statusBeanRcv.id, statusBeanRcv);
                                } else {
                                    //同一个流的音频，只能有一个生效,将多个统计合并
                                    statusBeanRcv.totalBitRate = statusBeanRcv.totalBitRate + finalStatusReport.statusAudioRcvs.get(statusBeanRcv.id).totalBitRate;
                                    statusBeanRcv.packetsLost = statusBeanRcv.packetsLost + finalStatusReport.statusAudioRcvs.get(statusBeanRcv.id).packetsLost;
                                    statusBeanRcv.packets = statusBeanRcv.packets + finalStatusReport.statusAudioRcvs.get(statusBeanRcv.id).packets;
                                    finalStatusReport.statusAudioRcvs.put(statusBeanRcv.id, statusBeanRcv);
                                }
                            } else {
                                // 视频
                                if (finalStatusReport.statusVideoRcvs.get(statusBeanRcv.id) == null) {
                                    finalStatusReport.statusVideoRcvs.put(statusBeanRcv.id, statusBeanRcv);
                                } else {
                                    //统计同一个流的多个视频数据
                                    statusBeanRcv.totalBitRate = statusBeanRcv.totalBitRate + finalStatusReport.statusVideoRcvs.get(statusBeanRcv.id).totalBitRate;
                                    statusBeanRcv.packetsLost = statusBeanRcv.packetsLost + finalStatusReport.statusVideoRcvs.get(statusBeanRcv.id).packetsLost;
                                    statusBeanRcv.packets = statusBeanRcv.packets + finalStatusReport.statusVideoRcvs.get(statusBeanRcv.id).packets;
                                    finalStatusReport.statusVideoRcvs.put(statusBeanRcv.id, statusBeanRcv);
                                }
                            }
                        }
                    }

                    // 发送Track信息
                    if (report.toString().contains(packetsSentStr)) {
                        StatusBean statusBeanSend = new StatusBean();
                        statusBeanSend.isSend = true;
                        String mId = "";
                        for (StatsReport.Value value : report.values) {
                            switch (value.name) {
                                case googTrackId:
                                    mId = value.value;
                                    break;
                                case mediaType:
                                    statusBeanSend.mediaType = value.value;
                                    break;
                                case googCodecName:
                                    statusBeanSend.codecName = value.value;
                                    break;
                                case googRtt:
                                    statusBeanSend.rtt = toInt(value.value);
                                    break;
                                case bytesSent:
                                    statusBeanSend.totalBitRate = toInt(value.value) * 8L / 1024;
                                    break;
                                case googFrameRateSent:
                                    statusBeanSend.frameRate = toInt(value.value);
                                    break;
                                case googFrameWidthSent:
                                    statusBeanSend.frameWidth = toInt(value.value);
                                    break;
                                case googFrameHeightSent:
                                    statusBeanSend.frameHeight = toInt(value.value);
                                    break;
                                case packetsLost:
                                    statusBeanSend.packetsLost = toInt(value.value);
                                    packetsSendLost = toInt(value.value);
                                    break;
                                case packetsSentStr:
                                    statusBeanSend.packets = toInt(value.value);
                                    packetsSent = toInt(value.value);
                                    break;
                            }
                        }
                        // Unlike the receive side, the raw track ID is kept as the key, with no
                        // mapping to a user ID.
                        statusBeanSend.id = mId;
                        if (report.toString().contains(mediaType_audio)) {
                            // Only one audio send bean is kept per batch. A later audio sending
                            // report replaces it, and its bit rate is added to bitRateSend again.
                            statusBeanSend.packetLostRate = calculateLossRate(statusBeanSend, preStatusReport.statusAudioSend);

                            // The kilobit difference from the previous batch is scaled by
                            // getAudioBitratePercent and truncated by longValue; for example 101
                            // times 0.75 gives 75.
                            Double bitRate = calculateBitRate(statusBeanSend, preStatusReport.statusAudioSend) * CenterManager.getInstance().getRTCConfig().getAudioBitratePercent();
                            statusBeanSend.bitRate = bitRate.longValue();
                            finalStatusReport.bitRateSend += statusBeanSend.bitRate;
                            finalStatusReport.statusAudioSend = statusBeanSend;
                        } else {
                            // Video send entries are matched to the previous batch by track ID. A
                            // new track has no previous bean, so its loss rate is 0 and its bit
                            // rate is its whole total.
                            statusBeanSend.packetLostRate = calculateLossRate(statusBeanSend, preStatusReport.statusVideoSends.get(statusBeanSend.id));
                            statusBeanSend.bitRate = calculateBitRate(statusBeanSend, preStatusReport.statusVideoSends.get(statusBeanSend.id));
                            finalStatusReport.bitRateSend += statusBeanSend.bitRate;
                            finalStatusReport.statusVideoSends.put(statusBeanSend.id, statusBeanSend);
                        }
                    }
                }

                // 链接基本信息
                if (report.type.equals(googCandidatePair) && report.toString().contains(googActiveConnection_true)) {
                    for (StatsReport.Value value : report.values) {
                        if (value.name.equals(googRtt)) {
                            finalStatusReport.rtt = toInt(value.value);
                        }
                    }
                }

                // 接受语音信息
                if (report.type.equals(ssrc) && report.toString().contains(mediaType_audio)) {

                    // 接收音频数据
                    if (report.toString().contains(packetsReceived)) {
                        // Audio ssrc reports are read a second time here, only for their levels.
                        StatusRecvAudio recvAudio = new StatusRecvAudio();
                        for (StatsReport.Value value : report.values) {
                            switch (value.name) {
                                case googTrackId:
                                    recvAudio.googTrackId = value.value;
                                    break;
                                case audioOutputLevel:
                                    // Non-numeric text or a level outside 0 to 32999 throws here.
                                    // The catch below then skips the rest of this report, so the
                                    // user's previous level stays in audioReceivedLevel.
                                    int valueInt = Integer.valueOf(value.value) / 1000;
                                    recvAudio.audioOutputLevel = String.valueOf(currentLevel[valueInt]);
                                    break;
                            }
                        }
                        // A track ID missing from the map gives a null user ID, which HashMap
                        // accepts as a key.
                        recvAudio.userID = ssrc_userID_TrackIDMap.get(recvAudio.googTrackId);
                        audioReceivedLevel.put(recvAudio.userID, recvAudio.audioOutputLevel);
                    }

                    if (report.toString().contains(packetsSentStr)) {
                        StatusAudio statusAudio = new StatusAudio();
                        for (StatsReport.Value value : report.values) {
                            if (value.name.equals(audioInputLevelStr)) {
                                int valueInt = Integer.valueOf(value.value) / 1000;
                                statusAudio.audioInputLevel = String.valueOf(currentLevel[valueInt]);
                            }
                        }
                        audioInputLevel = statusAudio.audioInputLevel;
                    }

                }

            } catch (Exception e) {
                // A bad report is logged and skipped, and the rest of the batch is still parsed.
                FinLog.e("StatusReportParser", e.getMessage());
            }
        }

        // The receive loss rate compares this batch's summed counters with the last batch's. For
        // example, 95 more received and 5 more lost give 100 * 5 / 100 = 5. No new received
        // packets give 100, and a drop in either counter leaves the rate at 0.
        if (packetsRcv - packetsRcv_lastTime >= 0 && packetsRcvLost - packetsRcvLost_lastTime >= 0) {
            if (packetsRcv - packetsRcv_lastTime == 0) {
                packetRcvLossRate = 100;
            } else {
                packetRcvLossRate = 100 * (packetsRcvLost - packetsRcvLost_lastTime) / (packetsRcv - packetsRcv_lastTime + packetsRcvLost - packetsRcvLost_lastTime);
            }
        }

        // The baselines advance on every call, so after a counter drop the next batch compares
        // against the lower value.
        packetsRcv_lastTime = packetsRcv;
        packetsRcvLost_lastTime = packetsRcvLost;

        // The send loss rate is set only when both sent and lost packets grew; otherwise it stays
        // at the 0 set at the start.
        if (packetsSent - packetsSent_lastTime > 0&&packetsSendLost-packetsSendLost_lastTime>0) {
            packetSendLossRate = 100 * (packetsSendLost - packetsSendLost_lastTime) / (packetsSent - packetsSent_lastTime + packetsSendLost - packetsSendLost_lastTime);
        }
        packetsSent_lastTime = packetsSent;
        packetsSendLost_lastTime = packetsSendLost;

        long videoBitRateRcv = 0;
        for (Map.Entry<String, StatusBean> statusAVRcv : finalStatusReport.statusVideoRcvs.entrySet()) {
            StatusBean statusVideoRcv = statusAVRcv.getValue();
            StatusBean preVideoRcv = preStatusReport.statusVideoRcvs.get(statusAVRcv.getKey());
            statusVideoRcv.bitRate = calculateBitRate(statusVideoRcv, preVideoRcv);
            statusVideoRcv.packetLostRate = calculateLossRate(statusVideoRcv, preVideoRcv);
            videoBitRateRcv += statusVideoRcv.bitRate;
        }

        long audioBitRateRcv = 0;
        for (Map.Entry<String, StatusBean> statusAVRcv : finalStatusReport.statusAudioRcvs.entrySet()) {
            StatusBean statusAudioRcv = statusAVRcv.getValue();
            StatusBean preAudioRcv = preStatusReport.statusAudioRcvs.get(statusAVRcv.getKey());
            Double bitRate = calculateBitRate(statusAudioRcv, preAudioRcv) * CenterManager.getInstance().getRTCConfig().getAudioBitratePercent();
            statusAudioRcv.bitRate = bitRate.longValue();
            statusAudioRcv.packetLostRate = calculateLossRate(statusAudioRcv, preAudioRcv);
            audioBitRateRcv += statusAudioRcv.bitRate;
        }
        // bitRateRcv sums the scaled audio rates and the unscaled video rates, per user.
        finalStatusReport.bitRateRcv = audioBitRateRcv + videoBitRateRcv;
        if (eventsListener != null) {
            CenterManager.getInstance().getUiHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (eventsListener != null) {
                        eventsListener.onConnectionStats(finalStatusReport);
                    }
                }
            });
        }
        // Replaced only after the rates above are computed, because they read the previous batch
        // from it.
        preStatusReport = finalStatusReport;
    }

    /**
     * Null, empty, non-numeric or out-of-int-range text gives 0.
     */
    private int toInt(String value) {
        try {
            if (!TextUtils.isEmpty(value)) {
                return Integer.valueOf(value);
            }
        } catch (Exception e) {
            FinLog.e("StatusReportParser", e.getMessage());
        }
        return 0;
    }

    // 计算丢包率
    private long calculateLossRate(StatusBean self, StatusBean pre) {
        long result = 0;
        if (self != null && pre != null) {
            // Math.abs keeps the rate non-negative when counters reset; for example, packets going
            // from 1000 to 200 count as 800.
            long intervalPackets = Math.abs(self.packets - pre.packets);
            long intervalPacketsLost = Math.abs(self.packetsLost - pre.packetsLost);
            // No change in packets gives 100. Otherwise the rate is lost over lost plus received:
            // 90 received and 10 lost give 10.
            if (intervalPackets == 0) {
                result = 100;
            } else {
                result = (100 * intervalPacketsLost) / (intervalPackets + intervalPacketsLost);
            }
        }
        return result;
    }

    private long calculateBitRate(StatusBean self, StatusBean pre) {
        long bitRate = 0;
        // Returns the difference between cumulative kilobit totals, floored at 0; for example 500
        // then 650 gives 150. Without a previous bean, the whole total counts.
        if (pre != null) {
            if (self.totalBitRate - pre.totalBitRate > 0) {
                bitRate = self.totalBitRate - pre.totalBitRate;
            }
        } else {
            if (self.totalBitRate > 0) {
                bitRate = self.totalBitRate;
            }
        }
        return bitRate;
    }

    public static void registerStatusReportListener(RongRTCStatusReportListener listener) {
        // Registering replaces any earlier listener, since there is only one static slot.
        if (eventsListener != listener) {
            eventsListener = listener;
        }
    }

    public static void unRegisterStatusReportListener(RongRTCStatusReportListener listener) {
        // Only the currently registered listener can clear the slot; passing any other listener
        // does nothing.
        if (eventsListener == listener) {
            eventsListener = null;
        }
    }
}
