/*
 * Sample files for the REIS device stand-ins (Robolectric): the bytes a device holds, written with
 * the app's own document classes exactly as each FMDriver.saveFile writes them for an upload
 * (same buffer sizes and byte order). Small: reflectograms use OverSample 0.
 */
package ru.dalbefen.reidmobile.stubs;

import android.content.res.Resources;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.dalbefen.reidmobile.R;
import ru.dalbefen.reidmobile.REIS105M1DocumentParser;
import ru.dalbefen.reidmobile.REIS205DocumentParser;
import ru.dalbefen.reidmobile.REIS305DocumentParser;
import ru.dalbefen.reidmobile.XTDR;

final class StandInSamples {
    private static final ByteOrder LE = ByteOrder.LITTLE_ENDIAN, BE = ByteOrder.BIG_ENDIAN;

    private StandInSamples() {
    }

    /** REIS-205: UKOR.TABLE, KBL.TABLE, bridge memory BRG001, reflectograms RFG001 and RFG002. */
    static void fill(Reis205StandIn d, Resources res) {
        String[] roots = res.getStringArray(R.array.arr_r205_roots);
        REIS205DocumentParser p = new REIS205DocumentParser().loadResource(res);

        REIS205DocumentParser.VOPTable vop = p.new VOPTable();
        vop(vop, "PVC 0.4", 1.5, "TPP 10x2x0.5", 1.52, "RK-75", 1.52);
        d.putFile(roots[0], "UKOR.TABLE", bytes(vop, 3 * 32, LE));

        REIS205DocumentParser.CableTable cables = p.new CableTable(res.getStringArray(R.array.txt_REIS205_materials));
        cable(cables, 0, "TPP 10x2x0.4", 0, 0.139, 4.5e-11);
        cable(cables, 1, "AAB 3x25", 1, 0.0012, 2.1e-10);
        d.putFile(roots[1], "KBL.TABLE", bytes(cables, 2 * 32, LE));

        // PogR, PogC codes, material, temperature, ModeSch 1 (loop), ModeCom 1 (AB), Rx
        ByteBuffer body = le(12).putShort((short) 1389).putShort((short) 449).put((byte) 0).put((byte) 20)
                .put((byte) 1).put((byte) 1).putFloat(27.8f);
        REIS205DocumentParser.BRGMemory bridge = p.new BRGMemory();
        bridge.parse(body.array());
        d.putFile(roots[2], "BRG001", bytes(bridge, 32, LE));

        d.putFile(roots[3], "RFG001", reflectogram205(p, 100, 150));
        d.putFile(roots[3], "RFG002", reflectogram205(p, 180, 200));
    }

    /** REIS-305: one reflectogram in each of the pulse, spark and wave folders. */
    static void fill(Reis305StandIn d, Resources res) {
        String[] roots = res.getStringArray(R.array.arr_r305_roots);
        String[] ext = res.getStringArray(R.array.arr_r305_dev_extensions);
        REIS305DocumentParser p = new REIS305DocumentParser();
        d.putFile(roots[3], "PULSE01" + ext[4], reflectogram305(p, 100, 160));
        d.putFile(roots[4], "SPARK01" + ext[5], reflectogram305(p, 120, 200));
        d.putFile(roots[5], "WAVE01" + ext[6], reflectogram305(p, 140, 240));
    }

    /** REIS-105M1: the UKOR table and data files RFG001, RFG002. */
    static void fill(Reis105M1StandIn d) {
        REIS105M1DocumentParser p = new REIS105M1DocumentParser();
        REIS105M1DocumentParser.VOPTable vop = p.new VOPTable();
        vop(vop, "PVC 0.4", 1.5, "TPP 0.5", 1.52);
        d.setUkorTable(bytes(vop, 2 * 16, BE));
        d.addFile("RFG001", reflectogram105(p, 10, 60));
        d.addFile("RFG002", reflectogram105(p, 20, 90));
    }

    private static void vop(XTDR.IVOPTable table, Object... nameAndFactor) {
        for (int i = 0; i < nameAndFactor.length / 2; i++) {
            table.insertNewItem(i);
            XTDR.IVOPItem item = table.getItems().get(i);
            item.setName((String) nameAndFactor[2 * i]);
            item.UkorToCode((Double) nameAndFactor[2 * i + 1]);
        }
    }

    private static void cable(XTDR.ICableTable table, int i, String name, int material, double pogR, double pogC) {
        table.insertNewItem(i);
        XTDR.ICableItem item = table.getItems().get(i);
        item.setName(name);
        item.setMaterialIndex(material);
        item.PogRToCode(pogR);
        item.PogCToCode(pogC);
    }

    /** REIS205_FMDriver.saveFile case 4: the 64-byte parameter block, then the samples. */
    private static byte[] reflectogram205(REIS205DocumentParser p, int cursor, int echo) {
        // DataVer, Curs0, Start, Zond, Ukor, ZWave, Diap, NumAver, Gain, Rast, OverSample
        ByteBuffer body = le(64).putInt(0, 1).putInt(4, cursor).putInt(12, 0).putInt(16, 32)
                .putShort(30, (short) 5000).putShort(32, (short) 500).put(37, (byte) 10).put(38, (byte) 1)
                .put(40, (byte) 3).put(41, (byte) 0).put(42, (byte) 0);
        REIS205DocumentParser.RFGParamBlock block = p.new RFGParamBlock();
        block.parse(body.array());
        REIS205DocumentParser.R205DataArray data = p.new R205DataArray(0);
        wave(data.mainmass, echo);
        ByteBuffer bb = ByteBuffer.allocate((1 << 8) * 2 + 320).order(LE);
        block.toByteArray(bb);
        data.toByteArray(bb);
        return bb.array();
    }

    /** REIS305_FMDriver.saveFile cases 4-6 (one trace, no comment): IO block + parameter block, then the samples. */
    private static byte[] reflectogram305(REIS305DocumentParser p, int cursor, int echo) {
        // Curs0, Start, Zond, Ukor, ZWave, SecZWave, Diap, Gain, Rast, NumAver, OverSample
        ByteBuffer body = le(48).putInt(0, cursor).putInt(8, 0).putInt(12, 2).putShort(24, (short) 5000)
                .putShort(26, (short) 1310).putShort(28, (short) 1550).put(31, (byte) 0).put(32, (byte) 12)
                .put(33, (byte) 0).put(34, (byte) 1).put(35, (byte) 0);
        REIS305DocumentParser.RFGParamBlock block = p.new RFGParamBlock();
        block.parse(body.array());
        REIS305DocumentParser.IOParamBlock io = p.createIOParamBlock();
        io.mDataCount = 0;
        io.mFileType = 0;
        io.mDescrSize = 0;
        REIS305DocumentParser.R305DataArray data = p.new R305DataArray(0);
        wave(data.mainmass, echo);
        ByteBuffer bb = ByteBuffer.allocate((0x140 << 0) + 64).order(LE);
        io.prepare(block, bb);
        data.toByteArray(bb);
        return bb.array();
    }

    /** REIS105M1_FMDriver.saveFile case 4: the 128-byte header (big-endian), then 2^(OverSample+7) samples. */
    private static byte[] reflectogram105(REIS105M1DocumentParser p, int cursor, int echo) {
        // Curs0, Ukor, Zond, Diap, Rast, NumAver, OverSample (read little-endian, as from a local file)
        ByteBuffer body = le(128).putInt(0, cursor).putShort(12, (short) 500).putShort(14, (short) 100)
                .put(18, (byte) 7).put(19, (byte) 0).put(20, (byte) 1).put(64, (byte) 0);
        REIS105M1DocumentParser.RFGParamBlock block = p.new RFGParamBlock();
        block.parse(body.array());
        REIS105M1DocumentParser.R105DataArray data = p.new R105DataArray(0);
        wave(data.mainmass, echo);
        ByteBuffer bb = ByteBuffer.allocate((1 << 7) + 128).order(BE);
        block.toByteArray(bb);
        data.toByteArray(bb);
        return bb.array();
    }

    /** A probe pulse at the start and one reflection at echo. */
    private static void wave(short[] samples, int echo) {
        for (int i = 0; i < samples.length; i++) {
            int v = i < samples.length / 16 ? 24000 : 0;
            if (i >= echo && i < echo + samples.length / 32) v = -12000;
            samples[i] = (short) v;
        }
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(LE);
    }

    private static byte[] bytes(XTDR.BodyParamBlock block, int size, ByteOrder order) {
        ByteBuffer bb = ByteBuffer.allocate(size).order(order);
        block.toByteArray(bb);
        return bb.array();
    }
}
