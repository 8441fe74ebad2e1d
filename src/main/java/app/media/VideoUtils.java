package app.media;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.HashSet;

import org.json.JSONArray;

/**
 * Utilitários para análise de vídeos
 * Inclui: extração de level de vídeo e estimativa de offset do moov atom
 */
public abstract class VideoUtils {


    /**
     * Estima o percentual de localização do átomo 'moov' em um arquivo MP4.
     * 
     * @param vidFile Arquivo de vídeo MP4
     * @return Percentual do offset do 'moov' (ou da posição onde a leitura das caixas parou,
     *         se ele não for encontrado), ou -1 se o arquivo não existir, estiver vazio ou houver erro
     */
    public static int getMoovOffsetPercent(File vidFile) {
        // A missing or empty file returns -1, which also keeps size from being zero in the
        // division below.
        if (vidFile == null || !vidFile.exists()) return -1;
        long size = vidFile.length();
        if (size <= 0) return -1;
        
        FileInputStream is = null;
        try {
            is = new FileInputStream(vidFile);
            byte[] header = new byte[8];
            long offset = 0;
            
            // Percorre as caixas (atoms) de nível superior do arquivo MP4
            while (is.read(header) == 8) {
                // The first four header bytes are a big-endian unsigned box size. The 0xFFL masks
                // stop sign extension, e.g. bytes 00 00 01 00 give 256.
                long boxSize = ((header[0] & 0xFFL) << 24) | ((header[1] & 0xFFL) << 16) | 
                               ((header[2] & 0xFFL) << 8) | (header[3] & 0xFFL);
                
                // Verifica o tipo de caixa
                if (header[4] == 'm' && header[5] == 'o' && header[6] == 'o' && header[7] == 'v') {
                    // offset is left at the start of the moov box, not past it.
                    break;
                }
                
                // The box size includes the 8 header bytes already read. Sizes below 9 give toSkip
                // <= 0, and nothing is skipped.
                long toSkip = boxSize - 8;
                if (toSkip > 0) {
                    // A short skip means the file ended inside this box, so offset stays at that
                    // box's start.
                    if (is.skip(toSkip) < toSkip) break;
                }
                offset += boxSize;
            }
            // E.g. moov at 900000 in a 1000000-byte file gives 90.
            return (int) ((offset * 100.0f) / size);
        } catch (Exception e) {
            // erro de leitura: retorna -1
        } finally {
            if (is != null) {
                try { is.close(); } catch (Exception e) {}
            }
        }
        return -1;
    }

    /**
     * Returns KEY_LEVEL of the first AVC or HEVC track that has one, otherwise -1. The extractor
     * is always released.
     */
    public static int getVideoLevel(String path) {
        MediaExtractor extractor = null;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(path);
            
            int trackCount = extractor.getTrackCount();
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null) continue;
                
                if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime) || MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mime)) {
                    if (format.containsKey(MediaFormat.KEY_LEVEL)) {
                        return format.getInteger(MediaFormat.KEY_LEVEL);
                    }
                }
            }
        } catch (Throwable th) {
            // qualquer falha resulta em -1
        } finally {
            if (extractor != null) {
                extractor.release();
            }
        }
        return -1;
    }

    private static String getHevcProfileName(int profile) {
        // Scans public int constants whose names contain HEVC and Level. The first match wins if several
        // share a value, and with no match the number is returned as text.
        for (Field field : MediaCodecInfo.CodecProfileLevel.class.getFields()) {
            String name = field.getName();
            if (field.getType() == int.class && name.contains("HEVC") && name.contains("Level")) {
                try {
                    if (field.getInt(null) == profile) {
                        return name;
                    }
                } catch (IllegalAccessException unused) {
                }
            }
        }
        return String.valueOf(profile);
    }

    /**
     * Procura pelos níveis HEVC (H.265) suportados pelos decodificadores e retorna uma lista com os nomes
     * das constantes correspondentes
     */
    public static JSONArray getHevcProfileNames() {
        MediaCodecInfo.CodecCapabilities capabilities;
        // The set drops names repeated across decoders. The JSON order follows set iteration and
        // is not fixed.
        HashSet<String> namesSet = new HashSet<>();

        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);


        for (MediaCodecInfo info : mediaCodecList.getCodecInfos()) {
            // Encoders are skipped, and so are aliases on API 29+, so the same codec is not listed
            // twice.
            if (info.isEncoder() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info.isAlias())) {
                continue;
            }

            for (String type : info.getSupportedTypes()) {
                if (type.equals("video/hevc") && (capabilities = info.getCapabilitiesForType(type)) != null) {
                    for (MediaCodecInfo.CodecProfileLevel codecProfileLevel : capabilities.profileLevels) {
                        namesSet.add(getHevcProfileName(codecProfileLevel.level));
                    }
                }
            }
        }

        JSONArray jsonArray = new JSONArray();

        for (String name : namesSet) {
            jsonArray.put(name);
        }

        return jsonArray;
    }
}
