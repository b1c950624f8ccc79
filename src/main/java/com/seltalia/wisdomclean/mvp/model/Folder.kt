package com.seltalia.wisdomclean.mvp.model

/** One album (a MediaStore bucket): its name and its images. */
class Folder(var name: String, var images: ArrayList<Image>)
