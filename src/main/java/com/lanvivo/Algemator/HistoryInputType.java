package com.lanvivo.Algemator;

//All possible input categories for historic inputs.
public enum HistoryInputType {
    //a value without a special category.
    Normal,
    //a value whose category is a 2d Vector.
    Vector2D,
    //a value whose category is a 3d Vector.
    Vector3D,
    //a value whose category is a 2d point.
    Point2D,
    //a value whose category is a 3d point.
    Point3D,
    //a value whose category is a 2d straight.
    Straight2D,
    //a value whose category is a 3d straight.
    Straight3D,
    //a value whose category is a plain in parameter form.
    ParameterPlain,
    //a value whose category is a plain in coordinate form.
    CoordinatePlain,
    //a value whose category is a plain in normal form.
    NormalPlain,
    //a value whose category is a plain in hessian normal form.
    HessianNormalPlain,
}
