main:
    goto nowhere
