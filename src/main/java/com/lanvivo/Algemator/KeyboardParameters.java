package com.lanvivo.Algemator;

//The class that defines instructions for an Algemator CustomKeyboard to be configured for specified use cases and also instantiates those requirements.
public class KeyboardParameters {


    /**
     * Each string switch has no default, so an unknown name leaves that field null; a null name
     * string throws NullPointerException.
     */
    public KeyboardParameters(String matrixMode, String opMode, boolean showMbar, boolean showEqual, boolean showInequal, boolean showComma, boolean showMinus, String keyboard, String title, String example, String uneditable, String uneditableLatex, String textType, boolean pickVariables){

        //instantiating enum values.
        switch (matrixMode){
            // Mode names must match exactly, including capital letters.
            case "None":
                this.matrixMode = MatrixMode.NONE;
                break;
            case "Vector":
                this.matrixMode = MatrixMode.VECTOR;
                break;
            case "Matrix":
                this.matrixMode = MatrixMode.MATRIX;
                break;
            case "Combined":
                this.matrixMode = MatrixMode.COMBINED;
                break;
        }
        switch (opMode){
            case "Plus":
                this.opMode = OpMode.PLUS;
                break;
            case "Minus":
                this.opMode = OpMode.MINUS;
                break;
            case "Times":
                this.opMode = OpMode.TIMES;
                break;
            case "Divide":
                this.opMode = OpMode.DIVIDE;
                break;
            case "Frac":
                this.opMode = OpMode.FRAC;
                break;
        }
        //simple values.
        this.showMbar = showMbar;
        this.showEqual = showEqual;
        this.showInequal = showInequal;
        this.showComma = showComma;
        this.showMinus = showMinus;
        // Keyboard names use the full names such as "GeneralKeyboard", not the enum names.
        switch (keyboard){
            case "GeneralKeyboard":
                this.keyboard = Type.GENERAL;
                break;
            case "NumbersKeyboard":
                this.keyboard = Type.NUMBER;
                break;
            case "BasicKeyboard":
                this.keyboard = Type.BASIC;
                break;
            case "RomeKeyboard":
                this.keyboard = Type.ROMAN;
                break;
        }
        this.title = title;
        this.example = example;
        this.uneditable = uneditable;
        this.uneditableLatex = uneditableLatex;
        // An unknown text type leaves the type field null rather than Standard.
        switch(textType){
            case "Standard":
                this.type = TextboxType.Standard;
                break;
            case "Point":
                this.type = TextboxType.Point;
                break;
            case "Straight":
                this.type = TextboxType.Straight;
                break;
            case "Plain":
                this.type = TextboxType.Plain;
                break;
        }
        this.picksVariable = pickVariables;
    }

    //the different matrix modes that can be setup within an input external.
    public enum MatrixMode{
        //no matrix or vector interface.
        NONE,
        //only an additional vector row components module.
        VECTOR,
        //only an additional matrix row/column module.
        MATRIX,
        //both: an additional vector row and an additional matrix module.
        COMBINED
    }

    //the different textbox types that can be setup within an input external.
    public enum TextboxType{
        //a normal text box with unchanged latex representation
        Standard,
        //the text box allows for letters that represent a point.
        Point,
        //the text box allows for letters that represent a straight.
        Straight,
        //the text box allows for letters that represent a plain.
        Plain,
    }

    //the instructed matrix mode.
    public MatrixMode matrixMode;
    //the operation modes of the custom keyboard.
    public enum OpMode{
        //plus key
        PLUS,
        //minus key
        MINUS,
        //times key
        TIMES,
        //divide key
        DIVIDE,
        //frac key
        FRAC,
    }

    //the custom keyboard's fine mode for the input external's row.
    public OpMode opMode;
    //instructs the input external to show a button to switch to absolute mode (|x|).
    public boolean showMbar;
    //instructs the input external to show a = button.
    public boolean showEqual;
    //instructs the input external to show a <> button.
    public boolean showInequal;
    //instructs the input external to show a , button.
    public boolean showComma;
    //instructs the input external to show a minus button.
    public boolean showMinus;
    //the keyboard types.
    public enum Type{
        //GeneralKeyboard
        GENERAL,
        //NumbersKeyboard
        NUMBER,
        //BasicKeyboard
        BASIC,
        //RomeKeyboard
        ROMAN,
    }

    //the keyboard type to show.
    public Type keyboard;
    public String title;
    public String example;
    public String uneditable;
    public String uneditableLatex;
    public TextboxType type;
    //should the input field open a submenu that allows for selecting a variable.
    public boolean picksVariable;
}
