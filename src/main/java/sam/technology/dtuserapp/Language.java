package sam.technology.dtuserapp;

public enum Language {
    b, c
}
