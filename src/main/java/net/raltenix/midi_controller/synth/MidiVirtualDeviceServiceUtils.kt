package net.raltenix.midi_controller.synth

import android.content.Context
import org.xmlpull.v1.XmlPullParser

object MidiVirtualDeviceServiceUtils {

    /**
     * The name attributes of the <device> entries of a MIDI device-info xml (e.g. R.xml.synth_device_info), as the MIDI
     * service publishes them in PROPERTY_NAME. Empty for a null context.
     */
    fun getAppMidiServiceDevicesNames(context: Context?, xmlResId: Int): ArrayList<String> {
        val names = ArrayList<String>()
        val parser = context?.resources?.getXml(xmlResId) ?: return names
        try {
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG && parser.name == "device") {
                    parser.getAttributeValue(null, "name")?.let { names.add(it) }
                }
            }
        } finally {
            parser.close()
        }
        return names
    }
}
