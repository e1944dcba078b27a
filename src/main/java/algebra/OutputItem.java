package algebra;

import app.helpers.TextBuilders;
import java.io.Serializable;
import java.util.ArrayList;

/** general output object that contains a step of information */

public class OutputItem implements Serializable {
  /**
   * Every field is public and is read or rewritten in place by the static list helpers below, so
   * changes to an item show through every list that shares it.
   */
  public StepType itemType;
  public String text;
  public String prefix;
  public String suffix;
  public MathNode content;
  public String altText;
  public String hint;
  public String label;
  public Boolean collapsed;
  public Integer indent = 0;
  public SerializableBase parent;
  public String fallbackText;
  public Boolean hidden;
  public Boolean enabled;
  /**
   * Only the instance copy constructor and getText read mode; values of 3 or more make getText
   * ignore altText. The copy constructor does not carry mode over.
   */
  public Integer mode = 2;

  /* static object access methods */

  public static ArrayList<OutputItem> buildResult(ArrayList<OutputItem> itemList, String title, Boolean collapsed, Boolean useSubtitle, Boolean withHeader, ResultMode resultMode, ArrayList<OutputItem> accumulate, Boolean expand) {
    ArrayList<OutputItem> substeps = null;
    // A null itemList fails at the size check below with a NullPointerException, so callers must
    // pass a list, which may be empty.
    ArrayList<OutputItem> arr = itemList == null ? null : new ArrayList<OutputItem>(itemList);
    ArrayList<OutputItem> tlst = arr == null ? null : new ArrayList<OutputItem>(arr);
    /* if the list is empty, return the optional header followed by the accumulated steps */
    if (arr.size() == 0) {
      // An empty list with no accumulated steps gives an empty result even when withHeader is set.
      if (accumulate == null) return Lists.fromArray(new OutputItem[] {});
      // The header is a plain item with only a title, shown as a subtitle or as text and marked
      // hidden.
      ArrayList<OutputItem> headed = withHeader ? Lists.fromArray(new OutputItem[] {new OutputItem(title, (MathNode)null, (String)null, useSubtitle ? StepType.Subtitle : StepType.Text, "", "", "", 0, null, null, false, null, false, true)}) : Lists.fromArray(new OutputItem[] {});
      headed.addAll(accumulate);
      return headed;
    }
    /* if there is a single action in the list that doesn't have substeps, */
    /* optionally prepend the header and return */
    if (((tlst.size() == 1) && !(((OutputItem)tlst.get(0)) instanceof StepWithSubsteps))) {
      // The header goes into the copy, so the caller's list keeps its length.
      if (withHeader) tlst.add(0, new OutputItem(title, (MathNode)null, (String)null, useSubtitle ? StepType.Subtitle : StepType.Text, "", "", "", 0, null, null, false, null, false, true));
      return tlst;
    }
    /* otherwise fully abstract list */
    OutputItem last = (OutputItem)TextBuilders.getAtReverseOffset(tlst, 1);
    /* work on a copy of the last element */
    OutputItem targetOrigin = last instanceof StepWithSubsteps ? new StepWithSubsteps((StepWithSubsteps)last) : new OutputItem(last);
    ArrayList<OutputItem> filtering = accumulate == null ? null : new ArrayList<OutputItem>(accumulate);
    // An optional final step is summarised as a regular text step.
    targetOrigin.itemType = targetOrigin.itemType == StepType.OptionalText ? StepType.Text : targetOrigin.itemType;
    // resultMode is read by ordinal, so reordering ResultMode changes which summary each mode
    // gets.
    switch (resultMode.ordinal()) {
      case 0: {
        /* select the noted final value */
        OutputItem endNode = lastLeaf(targetOrigin);
        // A final value is only picked out when the last step is an error or a result and has a
        // leaf; otherwise only the accumulated steps are kept.
        if (endNode == null || ((targetOrigin).itemType != StepType.Error && (targetOrigin).itemType != StepType.Result)) {
          substeps = filtering == null ? Lists.fromArray(new OutputItem[] {}) : filtering;
        }
        else {
          OutputItem choice = endNode;
          // Accumulated steps come before the final value only when expand is set.
          if (filtering == null || !expand) {
            substeps = Lists.fromArray(new OutputItem[] {choice});
          }
          else {
            substeps = Lists.fromArray(new OutputItem[] {choice});
            substeps.addAll(0, filtering);
          }
        }
        break;
      }
      case 1: {
        // A text step is kept as a marker with its wording blanked.
        if ((targetOrigin).itemType == StepType.Text) {
          (targetOrigin).text = "";
          (targetOrigin).altText = "";
        }
        // Without expand, accumulated steps replace the final step entirely, and the final step is
        // used only when there are none.
        if (filtering == null || !expand)         substeps = filtering == null ? Lists.fromArray(new OutputItem[] {targetOrigin}) : filtering;
        else {
          substeps = new ArrayList<OutputItem>(filtering);
          substeps.add((targetOrigin));
        }
        break;
      }
      case 2: {
        // This mode keeps only the accumulated steps, or nothing.
        substeps = filtering == null ? Lists.fromArray(new OutputItem[] {}) : filtering;
        break;
      }
    }
    // Every multi-step or nested input collapses into one wrapper step holding the full list and
    // the chosen summary steps.
    tlst = Lists.fromArray(new OutputItem[] {new StepWithSubsteps(title, tlst, substeps, collapsed, useSubtitle, withHeader)});
    /* return resulting step tree */
    return tlst;
  }

  /* returns an indented version of the provided action sequence */
  public static ArrayList<OutputItem> indentNested(ArrayList<OutputItem> itemList, String offset) {
    // A null itemList fails in allOptional, so callers must pass a list.
    ArrayList<OutputItem> tlst = itemList == null ? null : new ArrayList<OutputItem>(itemList);
    /* if the entire list consists of optional actions, reset them to regular actions */
    if (allOptional(tlst))      return applyDefaults(false, tlst);
    /* locate groups of text actions */
    Integer i = 0;
    // ind holds the position of the last step that can open a group and stays null while no group
    // is open.
    Integer ind = null;
    Boolean precedingOptional = false;
    for (; (i) < tlst.size(); i = TextBuilders.addToInteger(i, 1)) {
      OutputItem t = ((OutputItem)tlst.get(i));
      /* if current action has substeps, apply this function recursively */
      if (t instanceof StepWithSubsteps) {
        // Nested lists are processed first, so inner groups form before the outer list is split.
        ArrayList<OutputItem> substeps = indentNested(((StepWithSubsteps)t).getSubsteps(false), offset + "      ");
        ((StepWithSubsteps)t).substeps = substeps == null ? null : new ArrayList<OutputItem>(substeps);
      }
      if (!(isPlainText((t)))) {
        if ((t).itemType == StepType.OptionalText) {
          // An optional step counts as following the opening step only when a group is open.
          precedingOptional = ind != null;
          continue;
        }
        if (ind != null && precedingOptional) {
          // A single optional step right after the opener is not grouped; splitNested handles that
          // gap of two.
          if (((i) - (ind)) <= 1) {
            continue;
          }
          // After a split the list holds fewer items, so the index is moved back to the
          // current step, which now follows the new nested step.
          tlst = splitNested(ind, i, tlst);
          i = ind + 2;
        }
        precedingOptional = false;
        ind = i;
        continue;
      }
      /* reset positional indicator in case an uncollapsable object is encountered */
      ind = null;
      precedingOptional = false;
      continue;
    }
    // A run of optional steps at the end of the list is grouped as well.
    if (ind != null && precedingOptional && ((i) - (ind)) > 1) {
      tlst = splitNested(ind, tlst.size(), tlst);
    }
    /* return resulting list */
    return tlst;
  }

  /**
   * Shifts every step by dindent, and detailed sets whether text steps become optional or back to
   * regular.
   */
  public static ArrayList<OutputItem> applyFormatting(Boolean detailed, Integer dindent, ArrayList<OutputItem> itemList) {
    return applyOptions(detailed, "", dindent, null, "", itemList, false, false);
  }

  /**
   * Changes every item in place; only the list itself is copied, so the caller's items change as
   * well. With stable set, the first item is left alone.
   */
  public static ArrayList<OutputItem> applyOptions(Boolean detailed, String headerPrefix, Integer dindent, Integer anchor, String stepPrefix, ArrayList<OutputItem> itemList, Boolean stable, Boolean synthetic) {
    /* apply transformation to all children */
    ArrayList<OutputItem> tlst = itemList == null ? null : new ArrayList<OutputItem>(itemList);
    for (int i = 0; i < tlst.size(); i++) {
      /* skip the first element in the list if specified */
      if (!(stable) || i != 0) {
        /* if all optional actions should be hidden or shown, replace their item-types accordingly */
        if (detailed != null) {
          // When detailed is true, text and divider steps become their optional forms, and when
          // false they become regular again.
          if (detailed) {
            ((OutputItem)tlst.get(i)).itemType = ((OutputItem)tlst.get(i)).itemType == StepType.Text ? StepType.OptionalText : ((OutputItem)tlst.get(i)).itemType;
            ((OutputItem)tlst.get(i)).itemType = ((OutputItem)tlst.get(i)).itemType == StepType.Divider ? StepType.OptionalDivider : ((OutputItem)tlst.get(i)).itemType;
          }
          else {
            ((OutputItem)tlst.get(i)).itemType = ((OutputItem)tlst.get(i)).itemType == StepType.OptionalText ? StepType.Text : ((OutputItem)tlst.get(i)).itemType;
            ((OutputItem)tlst.get(i)).itemType = ((OutputItem)tlst.get(i)).itemType == StepType.OptionalDivider ? StepType.Divider : ((OutputItem)tlst.get(i)).itemType;
          }
        }
        /* if all items should be hidden */
        if (synthetic)         ((OutputItem)tlst.get(i)).hidden = true;
        // The prefix is added only to items that already have a label.
        if (!headerPrefix.equals("")) {
          ((OutputItem)tlst.get(i)).label = ((OutputItem)tlst.get(i)).label != null ? TextBuilders.newBuilderWith(headerPrefix).append(((OutputItem)tlst.get(i)).label).toString() : ((OutputItem)tlst.get(i)).label;
        }
        ((OutputItem)tlst.get(i)).indent = TextBuilders.addToInteger(dindent, ((OutputItem)tlst.get(i)).indent);
        // anchor replaces the indent outright, which undoes the dindent shift just applied.
        if (anchor != null)         ((OutputItem)tlst.get(i)).indent = anchor;
        if (!(stepPrefix.equals("")))         ((OutputItem)tlst.get(i)).prefix = stepPrefix;
      }
    }
    /* return transformed list */
    return tlst;
  }

  public static ArrayList<OutputItem> applyDefaults(Boolean detailed, ArrayList<OutputItem> itemList) {
    return applyOptions(detailed, "", 0, null, "", itemList, false, false);
  }

  public static ArrayList<OutputItem> applyPadding(Integer anchor, ArrayList<OutputItem> itemList) {
    return applyOptions(null, "", 0, anchor, "", itemList, false, false);
  }

  public static ArrayList<OutputItem> applyTitle(String mainTitle, ArrayList<OutputItem> itemList) {
    return applyOptions(null, mainTitle, 0, null, "", itemList, false, false);
  }

  /* returns a calculation tree that represents the provided text */
  public static ArrayList<OutputItem> fromText(String title, String text) {
    // With no extra steps, the result holds only the text lines.
    return fromLines(title, text, null);
  }

  /* constructs a calculation tree that represents the provided text */
  public static ArrayList<OutputItem> fromLines(String title, String text, ArrayList<OutputItem> lines) {
    /* separate text into lines */
    String[] lineData = text.split("\\r?\\n");
    /* convert lines to text steps */
    ArrayList<OutputItem> finalLines = new ArrayList<OutputItem>();
    for (String target : lineData) {
      finalLines.add(new OutputItem(target, (MathNode)null, StepType.Text));
    }
    /* optionally append the provided steps */
    if (lines != null) {
      finalLines.addAll(lines);
    }
    /* return completed step structure */
    return Lists.fromArray(new OutputItem[] {new StepWithSubsteps(title, finalLines, Lists.fromArray(new OutputItem[] {}), true, true, true)});
  }

  public static ArrayList<OutputItem> buildList(ArrayList<OutputItem> itemList, String title, Boolean collapsed, Boolean useSubtitle, ResultMode resultMode) {
    return buildResult(itemList, title, collapsed, useSubtitle, true, resultMode, null, false);
  }

  public static ArrayList<OutputItem> buildListWithExtra(ArrayList<OutputItem> itemList, String title, Boolean collapsed, Boolean useSubtitle, ResultMode resultMode, ArrayList<OutputItem> accumulate) {
    return buildResult(itemList, title, collapsed, useSubtitle, true, resultMode, accumulate, false);
  }

  public static ArrayList<OutputItem> buildListWithFlag(ArrayList<OutputItem> itemList, String title, Boolean collapsed, Boolean useSubtitle, ResultMode resultMode, ArrayList<OutputItem> accumulate, Boolean expand) {
    return buildResult(itemList, title, collapsed, useSubtitle, true, resultMode, accumulate, expand);
  }

  public static ArrayList<OutputItem> buildWithoutExtra(ArrayList<OutputItem> itemList, String title, Boolean collapsed, Boolean useSubtitle, Boolean wrapWithResults, ResultMode resultMode) {
    return buildResult(itemList, title, collapsed, useSubtitle, wrapWithResults, resultMode, null, false);
  }

  public static ArrayList<OutputItem> buildWithExtraList(ArrayList<OutputItem> itemList, String title, Boolean collapsed, Boolean useSubtitle, Boolean wrapWithResults, ResultMode resultMode, ArrayList<OutputItem> accumulate) {
    return buildResult(itemList, title, collapsed, useSubtitle, wrapWithResults, resultMode, accumulate, false);
  }

  /* HELPER FUNCTIONS */

  /* moves the elements between the two provided positions into a nested step */
  public static ArrayList splitNested(int ind, int i, ArrayList itemList) {
    // The caller's list is copied, but the items inside it are shared.
    ArrayList<OutputItem> tlst = itemList == null ? null : new ArrayList<OutputItem>(itemList);
    /* if the split specifies only two elements */
    if (((i) - (ind)) == 2) {
      /* change item-type of second element and return */
      ((OutputItem)tlst.get(((ind) + (1)))).itemType = StepType.Text;
      return tlst;
    }
    /* if the split specifies less than two items */
    if (((i) - (ind)) <= 2) {
      /* halt the program */
      System.exit(2);
      return null;
    }
    else {
      ArrayList<OutputItem> nlst = Lists.fromArray(new OutputItem[] {});
      /* the final position */
      while (ind != (i - 1)) {
        /* append (a copy) of the current element to the new list */
        nlst.add(new OutputItem( ((OutputItem)tlst.get(((ind) + (1))))));
        /* shrink the upper bound */
        i--;
        /* remove the element from the current list */
        tlst.remove(((ind) + (1)));
      }
      /* apply basic formatting settings to sublist */
      nlst = applyDefaults(false, nlst);
      /* insert an elementary step list to the adjusted stepping */
      tlst.addAll(((ind) + (1)), buildWithoutExtra(nlst, Messages.getString("step_1"), true, false, false, ResultMode.All));
    }
    /* return adjusted element */
    return tlst;
  }

  /* returns whether the provided action is a visible, non-empty text step with a formula or fallback text */
  public static Boolean isPlainText(OutputItem o) {
    /* return result */
    return o.itemType == StepType.Text && !(o.hidden) && !(o.text.equals("")) && ( (o.content != null || o.fallbackText != null));
  }

  /* returns whether or not the provided list contains only optional actions */
  public static Boolean allOptional(ArrayList<OutputItem> lst) {
    /* for all elements */
    for (OutputItem a : lst == null ? null : new ArrayList<OutputItem>(lst)) {
      /* if the current action is not hideable, return that not all actions are expandable */
      if ((a).itemType != StepType.OptionalText)         return false;
    }
    /* return that all actions are hideable */
    return true;
  }

  /* groups runs of optional actions into nested steps */
  public static ArrayList<OutputItem> normalize(ArrayList<OutputItem> lst) {
    /* return result */
    return indentNested(lst, "");
  }

  /* returns the last leaf step of the provided object */
  public static OutputItem lastLeaf(OutputItem obj) {
    /* if the current object is only a leaf, return the object */
    if (!(obj instanceof StepWithSubsteps))       return obj;
    /* otherwise obtain the last child of the current object */
    ArrayList<OutputItem> lst = ((StepWithSubsteps)obj).getSubsteps(false);
    // An empty nested step gives null, and buildResult then treats the list as having no final
    // value.
    if (lst.size() == 0) obj = null;
    else obj = lastLeaf(((OutputItem)TextBuilders.getAtOffset(lst, -1)));
    /* return obtained value */
    return obj;
  }

  /**
   * Copies every field but mode, which starts again at its default of 2.
   */
  public OutputItem(OutputItem other) {
    this.text = other.text;
    this.itemType = other.itemType;
    this.content = other.content;
    this.prefix = other.prefix;
    this.altText = other.altText;
    this.indent = other.indent;
    this.label = other.label;
    this.parent = other.parent;
    this.collapsed = other.collapsed;
    this.suffix = other.suffix;
    this.hint = other.hint;
    this.fallbackText = other.fallbackText;
    this.enabled = other.enabled;
    this.hidden = other.hidden;
  }

  public String getText() {
    /* if text is provided and used */
    if (altText != null && !(altText.equals("")) && mode < 3) {
      /* return the raw text representation */
      return altText;
    }
    /* otherwise return the default description */
    return text;
  }

  /**
   * Text-only steps are created visible and disabled.
   */
  public OutputItem(String text) {
    this(text, null, null, StepType.Text, "", "", "", 0, null, null, false, null, false, false);
  }

  public OutputItem(String text, MathNode content, StepType itemType) {
    this(text, content, null, itemType, "", "", "", 0, null, null, false, null, false, false);
  }

  public OutputItem(String text, MathNode content, StepType itemType, Boolean enabled) {
    this(text, content, null, itemType, "", "", "", 0, null, null, false, null, enabled, false);
  }

  public OutputItem(String text, MathNode content, StepType itemType, Boolean enabled, Boolean hidden) {
    this(text, content, null, itemType, "", "", "", 0, null, null, false, null, enabled, hidden);
  }

  public OutputItem(String text, MathNode content, StepType itemType, Integer indentation, Boolean enabled) {
    // The content argument is dropped, so this item has no formula.
    this(text, null, null, itemType, "", "", "", indentation, null, null, false, null, enabled, false);
  }

  public OutputItem(String text, MathNode content, StepType itemType, String prefix) {
    this(text, content, null, itemType, prefix, "", "", 0, null, null, false, null, false, false);
  }

  public OutputItem(String text, MathNode content, StepType itemType, String altText, Boolean enabled) {
    this(text, content, null, itemType, "", "", altText, 0, null, null, false, null, enabled, false);
  }

  public OutputItem(String text, MathNode content, StepType itemType, String prefix, Boolean enabled, Boolean hidden) {
    this(text, content, null, itemType, prefix, "", "", 0, null, null, false, null, enabled, hidden);
  }

  public OutputItem(String text, MathNode content, StepType itemType, String prefix, String altText) {
    this(text, content, null, itemType, prefix, "", altText, 0, null, null, false, null, false, false);
  }

  public OutputItem(String text, MathNode content, StepType itemType, String prefix, String altText, Boolean hidden) {
    this(text, content, null, itemType, prefix, "", altText, 0, null, null, false, null, false, hidden);
  }

  public OutputItem(String text, MathNode content, StepType itemType, String prefix, String suffix, String altText) {
    this(text, content, null, itemType, prefix, suffix, altText, 0, null, null, false, null, false, false);
  }

  public OutputItem(String text, MathNode content, String fallbackText, StepType itemType) {
    // These fallback constructors drop the content argument as well, so only the fallback is
    // shown.
    this(text, null, fallbackText, itemType, "", "", "", 0, null, null, false, null, false, false);
  }

  public OutputItem(String text, MathNode content, String fallbackText, StepType itemType, Boolean enabled) {
    this(text, content, fallbackText, itemType, "", "", "", 0, null, null, false, null, enabled, false);
  }

  public OutputItem(String text, MathNode content, String fallbackText, StepType itemType, Boolean enabled, Boolean hidden) {
    this(text, null, fallbackText, itemType, "", "", "", 0, null, null, false, null, enabled, hidden);
  }

  public OutputItem(String text, MathNode content, String fallbackText, StepType itemType, String label) {
    this(text, null, fallbackText, itemType, "", "", "", 0, label, null, false, null, false, false);
  }

  public OutputItem(String text, MathNode content, String fallbackText, StepType itemType, String altText, Boolean enabled) {
    this(text, null, fallbackText, itemType, "", "", altText, 0, null, null, false, null, enabled, false);
  }

  public OutputItem(String text, MathNode content, String fallbackText, StepType itemType, String prefix, String suffix, String altText, Integer indent, String label, String hint, Boolean collapsed, SerializableBase parent, Boolean enabled, Boolean hidden) {
    this.text = Lists.normalizeString(text);
    this.itemType = itemType;
    this.content = content;
    this.prefix = Lists.normalizeString(prefix);
    this.altText = Lists.normalizeString(altText);
    this.indent = indent;
    this.label = Lists.normalizeString(label);
    // parent is always null here, whatever is passed in.
    this.parent = null;
    this.collapsed = collapsed;
    this.suffix = Lists.normalizeString(suffix);
    this.hint = Lists.normalizeString(hint);
    this.fallbackText = Lists.normalizeString(fallbackText);
    this.enabled = enabled;
    this.hidden = hidden;
  }

  @Override
  public String toString() {
    // The dividers are chosen by ordinal, so StepType order must not change.
    switch (itemType.ordinal()) {
      case 9:
        return "-------------------------------------------------------------------------\n-------------------------------------------------------------------------\n";
      case 8:
        return "-------------------------------------------------------------------------\n\n-------------------------------------------------------------------------\n";
      case 2:
        return "-------------------------------------------------------------------------\n";
      default:
        /* create indenting blocks */
        /* left padding */
        StringBuffer strb = new StringBuffer(indent);
        // Every fourth column shows a bar, e.g. an indent of 6 gives "|   | ".
        for (int i = 0; i < indent; i++)           strb.append(i % 4 == 0 ? "|" : " ");
        String indentStr = strb.toString();
        /* latex representation */
        String latex = "";
        if (content != null) {
          // A formula that fails to format shows as empty.
          try {             latex = "" + content.formatLatex(false);           }
          catch (CalculationException cex) {           
          }
        }
        else if (fallbackText != null) {
          latex = TextBuilders.newBuilderWith("").append(fallbackText).toString();
        }
        latex = TextBuilders.newBuilderTwo("\n", indentStr).append(prefix).append(latex).append(suffix).toString();
        /* action type and value */
        String itemTypeText = "[";
        itemTypeText = TextBuilders.newBuilderWith(itemTypeText).append(itemType).append("] ").toString();
        int typeOrdinal = itemType.ordinal();
        // Ordinal 12 shows the text in brackets, ordinal 14 shows a fixed label, and all other
        // types use getText.
        itemTypeText = typeOrdinal == 12 ? TextBuilders.newBuilderTwo(itemTypeText, "Fehler [").append(text).append("]").toString() : (typeOrdinal == 14 ? TextBuilders.concatTwo(itemTypeText, "Ergebnis:") : TextBuilders.newBuilderWith(itemTypeText).append(getText()).toString());
        /* return transform of element */
        return TextBuilders.concatFour(indentStr, itemTypeText, latex, "\n");
    }
  }

}
