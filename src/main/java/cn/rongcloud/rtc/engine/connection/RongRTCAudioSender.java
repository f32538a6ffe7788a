/*
 * Holds the sample rate and channel count for outgoing audio, and forwards raw bytes to a
 * RongRTCAudioRecord once one is set; until then send drops the data.
 */
package cn.rongcloud.rtc.engine.connection;

import cn.rongcloud.rtc.core.voiceengine.RongRTCAudioRecord;

public class RongRTCAudioSender {
    private int sampleRate;
    private int channel;
    RongRTCAudioRecord blinkAudioRecord;

    public RongRTCAudioSender(int sampleRate, int channel) {
        this.sampleRate = sampleRate;
        // Only 1 or 2 is stored; any other value leaves 0, which getChannel reports as 1, so
        // passing 3 gives 1.
        if (channel > 0 && channel <= 2)
            this.channel = channel;
    }

    public int getSampleRate() {
        return this.sampleRate;
    }

    public int getChannel() {

        return this.channel == 0 ? 1 : this.channel;
    }

    public void setBlinkAudioRecord(RongRTCAudioRecord blinkAudioRecord) {
        this.blinkAudioRecord = blinkAudioRecord;
    }

    public void send(byte[] audiodata, int size) {
        if (this.blinkAudioRecord != null) {
            this.blinkAudioRecord.sendAudioData(audiodata, size);
        }
    }
}
