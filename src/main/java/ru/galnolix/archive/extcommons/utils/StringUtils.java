package ru.galnolix.archive.extcommons.utils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Logger;

/**
 * Полезные методы для работы со строками
 *
 */
public class StringUtils {

    /**
     * Склеивает список строк через разделитель
     *
     * @param strList список строк
     * @param sep разделитель
     * @return строка, полученная из списка строк, либо null, если список пуст
     */
    public static String uniteString(List<String> strList, String sep) {
        // An empty list gives null, not ""; ["a","b"] with "," gives "a,b".
        String result = null;
        if (strList.size() > 0) {
            StringBuilder sb = new StringBuilder();
            ListIterator<String> li = strList.listIterator();
            // The first element goes in before the loop, so the separator only appears between
            // elements.
            sb.append(li.next());
            while (li.hasNext()) {
                sb.append(sep).append(li.next());
            }
            result = sb.toString();
        }
        return result;
    }

    /**
     * Возвращает длину строки в байтах для заданной кодировки
     * (0 для null)
     */
    public static int getByteLength(String src, String encoding) throws UnsupportedEncodingException {
        if (src == null) {
            return 0;
        } else {
            // Depends on the encoding: "ая" is 4 bytes in UTF-8.
            return src.getBytes(encoding).length;
        }
    }

    /**
     * Возвращает длину строки в байтах для кодировки UTF-8
     */
    public static int getByteLengthUTF8(String src) {
        // Every Java platform supports UTF-8, so -1 is not returned in practice.
        try {
            return getByteLength(src, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Не может быть!
            return -1;
        }
    }

    /**
     * Возвращает строку, усеченную до byteCount байтов от src для кодировки
     * encoding
     */
    public static String truncate(String src, int byteCount, String encoding) throws UnsupportedEncodingException {
        // A null src has length 0, so any non-negative byteCount returns null unchanged.
        if (byteCount >= getByteLength(src, encoding)) {
            return src;
        } else {
            // Cuts to whole characters: the bytes of a character cut in two are dropped, so "ая"
            // cut to 3 bytes in UTF-8 gives "а".
            CharsetDecoder decoder = Charset.forName(encoding).newDecoder()
                    .onMalformedInput(CodingErrorAction.IGNORE);
            try {
                return decoder.decode(ByteBuffer.wrap(src.getBytes(encoding), 0, byteCount)).toString();
            } catch (CharacterCodingException e) {
                // Байты получены из той же кодировки, поэтому ошибок декодирования нет
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Возвращает строку, усеченную до byteCount байтов от src для кодировки
     * UTF-8
     */
    public static String truncateUTF8(String src, int byteCount) {
        try {
            return truncate(src, byteCount, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Not reached for UTF-8.
            return null;
        }
    }

    /**
     * Преобразует текстовую строку в последовательность для формирования
     * запроса
     *
     * Строка разбивается на слова по " ". Слова вне кавычек получают префикс $
     * и суффикс % и соединяются через " AND ". Слова внутри кавычек
     * соединяются пробелом без изменений.
     *
     * @param src исходная строка
     * @return преобразованную строку, либо null, если строка не указана
     */
    public static String textRequest(String src) {
        // Null, empty and blank input all give null.
        if (src == null || src.trim().isEmpty()) {
            return null;
        }
        // Consecutive spaces yield empty words; outside quotes each becomes "$%".
        List<String> words = Arrays.asList(src.split(" "));
        String res = null;
        boolean quoted = false;
        for (String word : words) {
            // Quoting opens on a word starting with a quote and closes after one ending with it,
            // so "x" opens and closes itself.
            // A word continues a quote only if the quote was open before it.
            boolean continuesQuote = quoted;
            if (word.startsWith("\"")) {
                quoted = true;
            }
            String part = word.replace("\"", "");
            if (!quoted) {
                part = "$" + part + "%";
            }
            if (res == null) {
                res = part;
            } else {
                // Only a word continuing an open quote joins with a space: abc "d e" f gives
                // "$abc% AND d e AND $f%".
                res += (continuesQuote ? " " : " AND ") + part;
            }
            if (word.endsWith("\"")) {
                quoted = false;
            }
        }
        return res;
    }
    
    /**
     * Перекодирует имя файла, полученное как ISO-8859-1, в UTF-8
     */
    public static String convertFileName(String src) {
        // Each char becomes one ISO-8859-1 byte, then the bytes are decoded as UTF-8: "Ð°" becomes
        // "а".
        try {
            System.out.println("convertFileName(); " + src);
            Logger.getLogger(StringUtils.class.getName()).info("CONVERTFILENAME FUNCTION CALL");
            CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
            byte[] bytes = src.getBytes("iso-8859-1");
            // A decoder from newDecoder() reports malformed UTF-8 by throwing rather than
            // replacing.
            String decoded = decoder.decode(ByteBuffer.wrap(bytes)).toString();
            System.out.println("decoded string is: " + decoded);
            return decoded;
        } catch (UnsupportedEncodingException | CharacterCodingException e) {
            // Checked encoding errors are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
