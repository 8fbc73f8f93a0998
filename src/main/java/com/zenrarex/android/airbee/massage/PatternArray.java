/*
 * Flattens titled sections of pattern names into one position sequence: each section contributes a
 * title row at its local position 0, followed by its names. Every lookup walks the sections in
 * order and subtracts each section's length (its names plus one title) from the position until the
 * position falls inside a section. Sections are appended with addSection and filled later with
 * set; a section with no list counts as a title row only.
 */
package com.zenrarex.android.airbee.massage;

import android.content.Context;

import com.zenrarex.android.airbee.R;

import java.util.ArrayList;
import java.util.List;

public class PatternArray {
    /**
     * Returned by getType for title rows and for positions past the end.
     */
    public static final int SECTION_TITLE = -1;
    public static final int SECTION_BASIC = 0;
    /**
     * isExist reads the custom names from index 1, so the custom section must be the second one
     * added.
     */
    public static final int SECTION_CUSTOM = 1;

    private static final int SECTION_MAX = 2;

    private final Context mContext;
    private final List<Section> mSection;


    /**
     * layout and title are resource ids; pattern stays null until set is called.
     */
    class Section {
        int layout;
        int title;
        int type;
        List<String> pattern;
    }

    public PatternArray(Context context) {
        mContext = context;
        mSection = new ArrayList<Section>(SECTION_MAX);
    }


    public void addSection(int type, int title, int layout) {
        Section section = new Section();
        section.layout = layout;
        section.title = title;
        section.type = type;
        section.pattern = null;
        mSection.add(section);
    }

    /**
     * Stores the caller's list itself, so later changes to it show up in the positions, and rename
     * and remove write through to it.
     */
    public void set(int sectionIndex, ArrayList<String> pattern) {
        Section section = mSection.get(sectionIndex);
        section.pattern = pattern;
    }


    /**
     * Example: with a basic section of 3 names, position 0 is its title, 1 to 3 are its names and
     * 4 is the custom title; a position past the end returns null.
     */
    public String get(int position) {
        String sectionName = null;

        for (Section section : mSection) {
            int numItems = (section.pattern == null) ? 0 : section.pattern.size();
            int curLen = numItems + 1;	// NOTE: 1 = section title

            if (position == 0) {
                sectionName = mContext.getResources().getString(section.title);
                break;
            } else if (position < curLen) {
                sectionName = section.pattern.get(position-1);
                break;
            }

            position -= curLen;
        }

        return sectionName;
    }

    /**
     * Title rows use the shared header layout and names use their section's layout; out of range
     * gives 0.
     */
    public int getLayout(int position) {
        int layout = 0;

        for (Section section : mSection) {
            int numItems = (section.pattern == null) ? 0 : section.pattern.size();
            int curLen = numItems + 1;	// NOTE: 1 = section title

            if (position == 0) {
                layout = R.layout.pattern_list_header;
                break;
            } else if (position < curLen) {
                layout = section.layout;
                break;
            }

            position -= curLen;
        }

        return layout;
    }

    public int getType(int position) {
        int type = SECTION_TITLE;

        for (Section section : mSection) {
            int numItems = (section.pattern == null) ? 0 : section.pattern.size();
            int curLen = numItems + 1;	// NOTE: 1 = section title

            if (position == 0) {
                break;
            } else if (position < curLen) {
                type = section.type;
                break;
            }

            position -= curLen;
        }

        return type;
    }

    /**
     * Two sections with 3 and 2 names give 3+1+2+1 = 7 rows.
     */
    public int getCount() {
        int total = 0;

        for (Section section : mSection) {
            int numItems = (section.pattern == null) ? 0 : section.pattern.size();
            int curLen = numItems + 1;	// NOTE: 1 = section title
            total += curLen;
        }

        return total;
    }

    /**
     * Returns the index within the section's name list, not the section index: in the example
     * above, position 5 is custom name 0. Title rows and out-of-range positions give -1.
     */
    public int getSectionIndex(int position) {
        int sectionIndex = -1;

        for (Section section : mSection) {
            int numItems = (section.pattern == null) ? 0 : section.pattern.size();
            int curLen = numItems + 1;	// NOTE: 1 = section title

            if (position == 0) {
                break;
            } else if (position < curLen) {
                sectionIndex = position-1;
                break;
            }

            position -= curLen;
        }

        return sectionIndex;
    }


    /**
     * Case-insensitive match against the custom section only; that section must already have a
     * list from set.
     */
    public boolean isExist(String name) {
        Section section = mSection.get(SECTION_CUSTOM);

        for (String pattern : section.pattern) {
            if (name.equalsIgnoreCase(pattern)) {
                return true;
            }
        }

        return false;	// not found
    }

    /**
     * Title rows and positions past the end are left unchanged.
     */
    public void rename(int position, String name) {
        for (Section section : mSection) {
            int numItems = (section.pattern == null) ? 0 : section.pattern.size();
            int curLen = numItems + 1;	// NOTE: 1 = section title

            if (position == 0) {
                break;
            } else if (position < curLen) {
                section.pattern.set(position-1, name);
                break;
            }

            position -= curLen;
        }
    }

    public void remove(int position) {
        for (Section section : mSection) {
            int numItems = (section.pattern == null) ? 0 : section.pattern.size();
            int curLen = numItems + 1;	// NOTE: 1 = section title

            if (position == 0) {
                // do nothing 'cause section title not removed
                break;
            } else if (position < curLen) {
                section.pattern.remove(position-1);
                break;
            }

            position -= curLen;
        }
    }
}
