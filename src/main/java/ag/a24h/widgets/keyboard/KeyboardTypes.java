/*
 * Defines the on-screen keyboard layouts as shared static KeyboardChars instances. Each one pairs
 * a language tag with a flat KeyView array, laid out row by row using a column count, plus a base
 * width and a statSelect value. Callers read a layout through list(isWorkMode), cols(), getWidth()
 * and langTag(), and getWidth() scales the stored width through GlobalVar.scaleVal on every call
 * while the field itself stays raw. RusFull and CustomFull are built from RusFullSource's fields,
 * so RusFullSource must be initialised before them, and all three share one key array. Because the
 * layouts are static singletons, a setter call changes that layout for every user of the instance.
 */
package ag.a24h.widgets.keyboard;

import ag.a24h.R;
import ag.common.tools.GlobalVar;

public class KeyboardTypes {
    /**
     * One layout: a language tag, a flat array of keys read left to right and wrapped every cols
     * cells, a base width and a statSelect value. The instances are mutable through their setters
     * and public list field, so even the final static layouts below can change after class
     * initialisation.
     */
    public static class KeyboardChars {

        /**
         * Set only by the constructors and has no setter, so a layout's language stays fixed for
         * the life of the instance, even when its columns, width or statSelect are changed.
         */
        private final String langTag;

        /**
         * Changing cols re-wraps the same key array into different rows; for example, the 42 keys
         * of Eng at 14 columns form 3 rows, but at 12 columns they would form 3 full rows plus 6
         * cells. The change is seen by every caller holding this shared instance.
         */
        public void setCols(int cols) {
            this.cols = cols;
        }

        /**
         * The field holds the unscaled width, and scaling happens here on each read, so code that
         * copies the width into another layout must read the field, not this getter, or the value
         * would be scaled twice.
         */
        public int getWidth() {
            return GlobalVar.scaleVal(width);
        }

        public void setWidth(int width) {
            this.width = width;
        }

        /**
         * Protected so the static layouts in this top-level class can copy it directly when
         * building RusFull and CustomFull.
         */
        protected int cols;
        /**
         * Raw width before GlobalVar.scaleVal; it is readable from the enclosing class even though
         * it is private, which RusFull and CustomFull rely on.
         */
        private int width;
        protected int statSelect;
        /**
         * Like the other setters, this writes to an instance that may be shared through one of the
         * static fields.
         */
        public void setStatSelect(int statSelect){
            this.statSelect = statSelect;
        }
        /**
         * Shorter form that fixes the base width at 660 before any scaling. The key array is
         * stored by reference, not copied.
         */
        public KeyboardChars(String langTag, KeyView[] list, int cols, int statSelect) {
            this.langTag = langTag;
            this.list = list;
            this.cols = cols;
            this.setWidth(660);
            this.statSelect = statSelect;
        }
        /**
         * Full form with an explicit base width; the array is again kept by reference, which is
         * how RusFull and CustomFull end up sharing RusFullSource's keys.
         */
        public KeyboardChars(String langTag, KeyView[] list, int cols, int width, int statSelect) {
            this.langTag = langTag;
            this.list = list;
            this.cols = cols;
            this.setWidth(width);
            this.statSelect = statSelect;
        }

        /**
         * Public and non-final, so a caller can replace the whole array. Writing into an element
         * of a shared array instead affects every layout that holds that array.
         */
        public KeyView[] list;

        // Outside work mode, keys with code 3 are dropped and every WORD key is skipped together with the cell after it.
        public KeyView[] list(boolean isWorkMode){
            // In work mode the field itself is returned, not a copy, so changes the caller makes
            // to the array reach the layout.
            if(isWorkMode)
                return list;
            // First pass sizes the result. Each code-3 key removes one slot, and each WORD key
            // removes two, for itself and the cell that follows it.
            int size = list.length;
            for(KeyView key: list){
                if( key.code == 3 )
                    size--;
                if(key.type == KeyType.WORD )
                    size -= 2;
            }
            // Worked case: for keys [A, W(type WORD), X, B(code 3), C], size is 5 - 2 - 1 = 2. The
            // second pass copies A, skips W and X, drops B, and copies C, giving [A, C].
            KeyView[] lst = new KeyView[size];
            // The extra index++ on a WORD key, together with the loop's own increment, steps over
            // that key and the next cell without looking at the next cell's code. The i < size
            // test keeps writes inside the array sized by the first pass and ends the copy once it
            // is full.
            for(int index = 0, i = 0; index < list.length; index++){
                if(list[index].code != 3){
                    if(list[index].type != KeyType.WORD)
                        if(i < size)
                            lst[i++] = list[index];
                        else
                            break;
                    else
                        index++;
                }
            }
            // None of the tables in this file contains a key with code 3 or type WORD (CHAR_WORD4,
            // CHAR_WORD5 and CHAR_WORD are different constants). For these tables the
            // non-work-mode result is therefore a new array with the same keys in the same order.
            return lst;
        }

        /**
         * Row length used to wrap the flat key array. Every table here has a length that either
         * divides by it or leaves a short last row.
         */
        public int cols() {
            return this.cols;
        }

        public String langTag(){
            return this.langTag;
        }


    }
    /**
     * Built with the shorter constructor, so width is 660 and statSelect is 0. Its 42 cells divide
     * into exactly 3 rows of 14: two empty cells, ten digits and two empty cells, then the 26
     * letters, backspace and one empty cell.
     */
    public final static KeyboardChars Eng = new KeyboardChars("en",
        new KeyView[]{
            new KeyView("", 0, KeyType.EMPTY),
            new KeyView("", 0, KeyType.EMPTY),
            new KeyView("1", 8, KeyType.CHAR),
            new KeyView("2", 9, KeyType.CHAR),
            new KeyView("3", 10, KeyType.CHAR),
            new KeyView("4", 11, KeyType.CHAR),
            new KeyView("5", 12, KeyType.CHAR),
            new KeyView("6", 13, KeyType.CHAR),
            new KeyView("7", 14, KeyType.CHAR),
            new KeyView("8", 15, KeyType.CHAR),
            new KeyView("9", 16, KeyType.CHAR),
            new KeyView("0", 7, KeyType.CHAR),
            new KeyView("", 0, KeyType.EMPTY),
            new KeyView("", 0, KeyType.EMPTY),
            new KeyView("a", 29, KeyType.CHAR),
            new KeyView("b", 30, KeyType.CHAR),
            new KeyView("c", 31, KeyType.CHAR),
            new KeyView("d", 32, KeyType.CHAR),
            new KeyView("e", 33, KeyType.CHAR),
            new KeyView("f", 34, KeyType.CHAR),
            new KeyView("g", 35, KeyType.CHAR),
            new KeyView("h", 36, KeyType.CHAR),
            new KeyView("i", 37, KeyType.CHAR),
            new KeyView("j", 38, KeyType.CHAR),
            new KeyView("k", 39, KeyType.CHAR),
            new KeyView("l", 40, KeyType.CHAR),
            new KeyView("m", 41, KeyType.CHAR),
            new KeyView("n", 42, KeyType.CHAR),
            new KeyView("o", 43, KeyType.CHAR),
            new KeyView("p", 44, KeyType.CHAR),
            new KeyView("q", 45, KeyType.CHAR),
            new KeyView("r", 46, KeyType.CHAR),
            new KeyView("s", 47, KeyType.CHAR),
            new KeyView("t", 48, KeyType.CHAR),
            new KeyView("u", 49, KeyType.CHAR),
            new KeyView("v", 50, KeyType.CHAR),
            new KeyView("w", 51, KeyType.CHAR),
            new KeyView("x", 52, KeyType.CHAR),
            new KeyView("y", 53, KeyType.CHAR),
            new KeyView("z", 54, KeyType.CHAR),
            new KeyView("_", 67, R.drawable.backspace_copy),
            new KeyView("", 0, KeyType.EMPTY),

    }, 14,
        0);

    /**
     * 44 cells at 11 columns make exactly 4 rows. The letters sit between NONE cells at the row
     * edges, and the last row alternates function keys with NONE cells. Unlike the final layouts,
     * this field can be reassigned.
     */
    static public KeyboardChars EngFull = new KeyboardChars("en",
            new KeyView[]{
                    new KeyView("", 0, KeyType.NONE),
                    new KeyView("a", 29, KeyType.CHAR_ENG),
                    new KeyView("b", 30, KeyType.CHAR_ENG),
                    new KeyView("c", 31, KeyType.CHAR_ENG),
                    new KeyView("d", 32, KeyType.CHAR_ENG),
                    new KeyView("e", 33, KeyType.CHAR_ENG),
                    new KeyView("f", 34, KeyType.CHAR_ENG),
                    new KeyView("g", 35, KeyType.CHAR_ENG),
                    new KeyView("h", 36, KeyType.CHAR_ENG),
                    new KeyView("i", 37, KeyType.CHAR_ENG),
                    new KeyView("", 0, KeyType.NONE),
                    new KeyView("", 0, KeyType.NONE),
                    new KeyView("j", 38, KeyType.CHAR_ENG),
                    new KeyView("k", 39, KeyType.CHAR_ENG),
                    new KeyView("l", 40, KeyType.CHAR_ENG),
                    new KeyView("m", 41, KeyType.CHAR_ENG),
                    new KeyView("n", 42, KeyType.CHAR_ENG),
                    new KeyView("o", 43, KeyType.CHAR_ENG),
                    new KeyView("p", 44, KeyType.CHAR_ENG),
                    new KeyView("q", 45, KeyType.CHAR_ENG),
                    new KeyView("r", 46, KeyType.CHAR_ENG),
                    new KeyView("", 0, KeyType.NONE),
                    new KeyView("",  0, KeyType.NONE),
                    new KeyView("s", 47, KeyType.CHAR_ENG2),
                    new KeyView("t", 48, KeyType.CHAR_ENG2, 8),
                    new KeyView("u", 49, KeyType.CHAR_ENG2, 18),
                    new KeyView("v", 50, KeyType.CHAR_ENG2, 28),
                    new KeyView("w", 51, KeyType.CHAR_ENG2, 38),
                    new KeyView("x", 52, KeyType.CHAR_ENG2, 46),
                    new KeyView("y", 53, KeyType.CHAR_ENG2, 56),
                    new KeyView("z", 54, KeyType.CHAR_ENG2, 64),
                    new KeyView("", 0, KeyType.NONE),
                    new KeyView("", 0, KeyType.EMPTY),
                    new KeyView("^", 115, R.drawable.shift_off, KeyType.IMAGE3, 70),
                    new KeyView(R.string.keyboard_local_lang, -21, KeyType.CHAR_WORD4, 110),
                    new KeyView("", 0, KeyType.NONE),
                    new KeyView("123", -31, KeyType.CHAR_WORD4, 80),
                    new KeyView("", 0, KeyType.NONE),
                    new KeyView("?", -100, R.drawable.mic, KeyType.IMAGE3, 40),
                    new KeyView("", 0, KeyType.NONE),
                    new KeyView(" ", 62, R.drawable.space2, KeyType.IMAGE3, 0),
                    new KeyView("", 0, KeyType.NONE),
                    new KeyView("_", 67, R.drawable.backspace2, KeyType.IMAGE3, -40),
                    new KeyView("", 0, KeyType.NONE),

            }, 11,
            803,34);

        /**
         * 33 letters fill exactly 3 rows of 11, and the shift key, language key and alternating
         * function and NONE cells make a fourth row, for 44 cells. The width expression evaluates
         * to 660. RusFull and CustomFull reuse this instance's array and settings.
         */
        static public KeyboardChars RusFullSource = new KeyboardChars("ru",
            new KeyView[]{
                new KeyView("а", 34, KeyType.CHAR),
                new KeyView("б", 55, KeyType.CHAR),
                new KeyView("в", 32, KeyType.CHAR),
                new KeyView("г", 49, KeyType.CHAR),
                new KeyView("д", 40, KeyType.CHAR),
                new KeyView("е", 48, KeyType.CHAR),
                new KeyView("ё", 68, KeyType.CHAR),
                new KeyView("ж", 74, KeyType.CHAR),
                new KeyView("з", 44, KeyType.CHAR),
                new KeyView("и", 30, KeyType.CHAR),
                new KeyView("й", 45, KeyType.CHAR),
                new KeyView("к", 46, KeyType.CHAR),
                new KeyView("л", 39, KeyType.CHAR),
                new KeyView("м", 50, KeyType.CHAR),
                new KeyView("н", 53, KeyType.CHAR),
                new KeyView("о", 38, KeyType.CHAR),
                new KeyView("п", 35, KeyType.CHAR),
                new KeyView("р", 36, KeyType.CHAR),
                new KeyView("с", 31, KeyType.CHAR),
                new KeyView("т", 42, KeyType.CHAR),
                new KeyView("у", 33, KeyType.CHAR),
                new KeyView("ф", 29, KeyType.CHAR),
                new KeyView("х", 71, KeyType.CHAR),
                new KeyView("ц", 51, KeyType.CHAR),
                new KeyView("ч", 52, KeyType.CHAR),
                new KeyView("ш", 37, KeyType.CHAR),
                new KeyView("щ", 43, KeyType.CHAR),
                new KeyView("ъ", 72, KeyType.CHAR),
                new KeyView("ы", 47, KeyType.CHAR),
                new KeyView("ь", 41, KeyType.CHAR),
                new KeyView("э", 75, KeyType.CHAR),
                new KeyView("ю", 56, KeyType.CHAR),
                new KeyView("я", 54, KeyType.CHAR),
                new KeyView("^", 115, R.drawable.shift_off),
                new KeyView(R.string.keyboard_global_lang, -22, KeyType.CHAR_WORD4, 50),
                new KeyView("", 0, KeyType.NONE),
                new KeyView("123", -30, KeyType.CHAR_WORD4, 40),
                new KeyView("", 0, KeyType.NONE),
                new KeyView("?", -100, R.drawable.mic, KeyType.IMAGE3, 30),
                new KeyView("", 0, KeyType.NONE),
                new KeyView(" ", 62, R.drawable.space2, KeyType.IMAGE3, 20),
                new KeyView("", 0, KeyType.NONE),
                new KeyView("_", 67, R.drawable.backspace2, KeyType.IMAGE3, 10),
                new KeyView("", 0, KeyType.NONE),
                }, 11,
            330*2,34);

    /**
     * Copies RusFullSource field by field, reading the raw width rather than getWidth() so that
     * scaling is not applied twice. It must be declared after RusFullSource, because static fields
     * initialise in textual order and an earlier position would read a null source. The key array
     * is shared, but cols, width and statSelect are independent copies.
     */
    static public KeyboardChars RusFull = new KeyboardChars("ru",
            RusFullSource.list,
            RusFullSource.cols,
            RusFullSource.width,
            RusFullSource.statSelect
    );

    /**
     * Same construction as RusFull, giving a third instance with the Russian tag over the same key
     * array. Setters called on it leave RusFull and RusFullSource unchanged, but edits to elements
     * of the shared array show up in all three.
     */
    static public KeyboardChars CustomFull = new KeyboardChars("ru",
            RusFullSource.list,
            RusFullSource.cols,
            RusFullSource.width,
            RusFullSource.statSelect
    );

    /**
     * Every key is followed by a NONE cell, so each row of 10 holds 5 visible keys. The 15 symbol
     * keys plus their spacers take 30 cells, two more NONE cells finish row 3, and the language,
     * mic, space and backspace keys with their spacers make row 4, for 40 cells in total.
     */
    public static final KeyboardChars Num = new KeyboardChars("en",
        new KeyView[]{

            new KeyView("1", 8, KeyType.NUM),
            new KeyView("", 0, KeyType.NONE),
            new KeyView("2", 9, KeyType.NUM),
            new KeyView("", 0, KeyType.NONE),
            new KeyView("3", 10, KeyType.NUM),
            new KeyView("", 0, KeyType.NONE),
            new KeyView("4", 11, KeyType.NUM),
            new KeyView("", 0, KeyType.NONE),
            new KeyView("5", 12, KeyType.NUM),
            new KeyView("", 0, KeyType.NONE),
            new KeyView("6", 13, KeyType.NUM),
            new KeyView("", 0, KeyType.NONE),
            new KeyView("7", 14, KeyType.NUM),
            new KeyView("", 0, KeyType.NONE),
            new KeyView("8", 15, KeyType.NUM),
            new KeyView("", 0, KeyType.NONE),
            new KeyView("9", 16, KeyType.NUM),
            new KeyView("", 0, KeyType.NONE),
            new KeyView("0", 7, KeyType.NUM),
            new KeyView("", 0, KeyType.NONE),
            new KeyView("-", 69, KeyType.NUM),
            new KeyView("", 0, KeyType.NONE),
            new KeyView("_", 69, KeyType.NUM),
            new KeyView("", 0, KeyType.NONE),
            new KeyView("+", 81, KeyType.NUM),
            new KeyView("", 0, KeyType.NONE),
            new KeyView(".", 158, KeyType.NUM),
            new KeyView("", 0, KeyType.NONE),
            new KeyView("#", 18, KeyType.NUM),
            new KeyView("", 0, KeyType.NONE),
            new KeyView("", 0, KeyType.NONE),
            new KeyView("", 0, KeyType.NONE),
            new KeyView(R.string.keyboard_local_lang, -21, KeyType.CHAR_WORD5),
            new KeyView("", 0, KeyType.NONE),
            new KeyView("?", -100, R.drawable.mic, KeyType.IMAGE8, 0),
            new KeyView("", 0, KeyType.NONE),
            new KeyView(" ", 62, R.drawable.space2, KeyType.IMAGE8, 0),
            new KeyView("", 0, KeyType.NONE),
            new KeyView("_", 67, R.drawable.backspace2, KeyType.IMAGE8, 0),
            new KeyView("", 0, KeyType.NONE),

    }, 10, 660, 32);

    /**
     * 12 keys at 3 columns form exactly 4 rows, with the decimal point and backspace sharing the
     * last row with 0. There are no spacer cells here, unlike Num.
     */
    public  static final KeyboardChars NumAmount = new KeyboardChars("en",
            new KeyView[]{

                    new KeyView("1", 8, KeyType.NUM_BIG),
                    new KeyView("2", 9, KeyType.NUM_BIG),
                    new KeyView("3", 10, KeyType.NUM_BIG),
                    new KeyView("4", 11, KeyType.NUM_BIG),
                    new KeyView("5", 12, KeyType.NUM_BIG),
                    new KeyView("6", 13, KeyType.NUM_BIG),
                    new KeyView("7", 14, KeyType.NUM_BIG),
                    new KeyView("8", 15, KeyType.NUM_BIG),
                    new KeyView("9", 16, KeyType.NUM_BIG),
                    new KeyView("0", 7, KeyType.NUM_BIG),
                    new KeyView(".", 158, KeyType.NUM_BIG),
                    new KeyView("_", 67, R.drawable.backspace2, KeyType.IMAGE4),
            }, 3, 570, 1);

    /**
     * 11 keys at 3 columns give 3 full rows and a last row of two, 0 and backspace; 0 and
     * backspace use their own key types here.
     */
    public  static final KeyboardChars Nums = new KeyboardChars("en",
            new KeyView[]{

                    new KeyView("1", 8, KeyType.NUM_BIG),
                    new KeyView("2", 9, KeyType.NUM_BIG),
                    new KeyView("3", 10, KeyType.NUM_BIG),
                    new KeyView("4", 11, KeyType.NUM_BIG),
                    new KeyView("5", 12, KeyType.NUM_BIG),
                    new KeyView("6", 13, KeyType.NUM_BIG),
                    new KeyView("7", 14, KeyType.NUM_BIG),
                    new KeyView("8", 15, KeyType.NUM_BIG),
                    new KeyView("9", 16, KeyType.NUM_BIG),
                    new KeyView("0", 7, KeyType.NUM_BIG2),
                    new KeyView("_", 67, R.drawable.backspace2, KeyType.IMAGE6),
            }, 3, 570, 1);

    /**
     * Same 11-key arrangement as Nums, with small key types and a narrower base width of 411.
     */
    public  static final KeyboardChars NumsSmall = new KeyboardChars("en",
            new KeyView[]{

                    new KeyView("1", 8, KeyType.NUM_SMALL),
                    new KeyView("2", 9, KeyType.NUM_SMALL),
                    new KeyView("3", 10, KeyType.NUM_SMALL),
                    new KeyView("4", 11, KeyType.NUM_SMALL),
                    new KeyView("5", 12, KeyType.NUM_SMALL),
                    new KeyView("6", 13, KeyType.NUM_SMALL),
                    new KeyView("7", 14, KeyType.NUM_SMALL),
                    new KeyView("8", 15, KeyType.NUM_SMALL),
                    new KeyView("9", 16, KeyType.NUM_SMALL),
                    new KeyView("0", 7, KeyType.NUM_SMALL2),
                    new KeyView("_", 67, R.drawable.backspace2, KeyType.IMAGE7),
            }, 3, 411, 1);
    /**
     * Same 40-cell grid as Num: 5 keys per row of 10, each followed by a NONE cell. It differs in
     * the language key's string, type and code, and the mic, space and backspace keys are built
     * with three arguments and no explicit type.
     */
    public static final KeyboardChars NumENG = new KeyboardChars("en",
            new KeyView[]{

                    new KeyView("1", 8, KeyType.NUM),
                    new KeyView("", 0, KeyType.NONE),
                    new KeyView("2", 9, KeyType.NUM),
                    new KeyView("", 0, KeyType.NONE),
                    new KeyView("3", 10, KeyType.NUM),
                    new KeyView("", 0, KeyType.NONE),
                    new KeyView("4", 11, KeyType.NUM),
                    new KeyView("", 0, KeyType.NONE),
                    new KeyView("5", 12, KeyType.NUM),
                    new KeyView("", 0, KeyType.NONE),
                    new KeyView("6", 13, KeyType.NUM),
                    new KeyView("", 0, KeyType.NONE),
                    new KeyView("7", 14, KeyType.NUM),
                    new KeyView("", 0, KeyType.NONE),
                    new KeyView("8", 15, KeyType.NUM),
                    new KeyView("", 0, KeyType.NONE),
                    new KeyView("9", 16, KeyType.NUM),
                    new KeyView("", 0, KeyType.NONE),
                    new KeyView("0", 7, KeyType.NUM),
                    new KeyView("", 0, KeyType.NONE),
                    new KeyView("-", 69, KeyType.NUM),
                    new KeyView("", 0, KeyType.NONE),
                    new KeyView("_", 69, KeyType.NUM),
                    new KeyView("", 0, KeyType.NONE),
                    new KeyView("+", 81, KeyType.NUM),
                    new KeyView("", 0, KeyType.NONE),
                    new KeyView(".", 158, KeyType.NUM),
                    new KeyView("", 0, KeyType.NONE),
                    new KeyView("#", 18, KeyType.NUM),
                    new KeyView("", 0, KeyType.NONE),
                    new KeyView("", 0, KeyType.NONE),
                    new KeyView("", 0, KeyType.NONE),
                    new KeyView(R.string.keyboard_global_lang, -22, KeyType.CHAR_WORD),
                    new KeyView("", 0, KeyType.NONE),
                    new KeyView("?", -100, R.drawable.mic),
                    new KeyView("", 0, KeyType.NONE),
                    new KeyView(" ", 62, R.drawable.space2),
                    new KeyView("", 0, KeyType.NONE),
                    new KeyView("_", 67, R.drawable.backspace2),
                    new KeyView("", 0, KeyType.NONE),

            }, 10, 660, 32);


    /**
     * 45 cells at 12 columns give 3 full rows and 9 cells in a fourth row. The NONE and EMPTY
     * padding groups therefore do not line up with row edges the way they do in the 11-column
     * layouts.
     */
    public static final KeyboardChars EngNumFull = new KeyboardChars("en",
            new KeyView[]{
                    new KeyView("", 0, KeyType.NONE),
                    new KeyView("1", 8, KeyType.CHAR_ENG),
                    new KeyView("2", 9, KeyType.CHAR_ENG),
                    new KeyView("3", 10, KeyType.CHAR_ENG),
                    new KeyView("4", 11, KeyType.CHAR_ENG),
                    new KeyView("5", 12, KeyType.CHAR_ENG),
                    new KeyView("6", 13, KeyType.CHAR_ENG),
                    new KeyView("7", 14, KeyType.CHAR_ENG),
                    new KeyView("8", 15, KeyType.CHAR_ENG),
                    new KeyView("9", 16, KeyType.CHAR_ENG),
                    new KeyView("0", 7, KeyType.CHAR_ENG),
                    new KeyView("", 0, KeyType.NONE),
                    new KeyView("", 0, KeyType.NONE),

                    new KeyView("a", 29, KeyType.CHAR_ENG),
                    new KeyView("b", 30, KeyType.CHAR_ENG),
                    new KeyView("c", 31, KeyType.CHAR_ENG),
                    new KeyView("d", 32, KeyType.CHAR_ENG),
                    new KeyView("e", 33, KeyType.CHAR_ENG),
                    new KeyView("f", 34, KeyType.CHAR_ENG),
                    new KeyView("g", 35, KeyType.CHAR_ENG),
                    new KeyView("h", 36, KeyType.CHAR_ENG),
                    new KeyView("i", 37, KeyType.CHAR_ENG),
                    new KeyView("j", 38, KeyType.CHAR_ENG),
                    new KeyView("", 0, KeyType.NONE),
                    new KeyView("", 0, KeyType.NONE),

                    new KeyView("k", 39, KeyType.CHAR_ENG),
                    new KeyView("l", 40, KeyType.CHAR_ENG),
                    new KeyView("m", 41, KeyType.CHAR_ENG),
                    new KeyView("n", 42, KeyType.CHAR_ENG),
                    new KeyView("o", 43, KeyType.CHAR_ENG),
                    new KeyView("p", 44, KeyType.CHAR_ENG),
                    new KeyView("q", 45, KeyType.CHAR_ENG),
                    new KeyView("r", 46, KeyType.CHAR_ENG),
                    new KeyView("s", 47, KeyType.CHAR_ENG),
                    new KeyView("t", 48, KeyType.CHAR_ENG),
                    new KeyView("", 0, KeyType.NONE),

                    new KeyView("", 0, KeyType.EMPTY),
                    new KeyView("u", 49, KeyType.CHAR_ENG2, 18),
                    new KeyView("v", 50, KeyType.CHAR_ENG2, 28),
                    new KeyView("w", 51, KeyType.CHAR_ENG2, 38),
                    new KeyView("x", 52, KeyType.CHAR_ENG2, 48),
                    new KeyView("y", 53, KeyType.CHAR_ENG2, 58),
                    new KeyView("z", 54, KeyType.CHAR_ENG2, 68),

                    new KeyView("_", 67, R.drawable.backspace2, KeyType.IMAGE4, 75),
                    new KeyView("", 0, KeyType.NONE),

            }, 12,
            860,

            34);
}
