package DalmeTix.Sas;

import java.util.TimerTask;

class SasChannelClosure extends TimerTask {
    final SasChannel channel;

    SasChannelClosure(SasChannel channel) {
        this.channel = channel;
    }

    @Override
    public void run() {
        SasChannel.access$012(channel, 1);
    }
}
