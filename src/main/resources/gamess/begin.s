# Boot: the logo, the music prompt, then the title menu.
main:
	main.toLogo()
	main.setLogoBgColor(0, 0, 0)
	main.addImageLogo("/logo_1.png", 40, 1001)
	main.addMusicLogo(1002)
	main.toMenu("/gamess/menu.s")
	end
