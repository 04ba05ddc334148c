/*
 * Describes one media content item. It implements DownloadMediaToCacheTask.MediaItem, so the
 * download task reads its id, link, thumbnail link and media type id through the four overrides at
 * the end. The item and its nested Type and Category filters are Serializable and so can go
 * through Java serialization. Type and Category share the Filter interface, which lets a mixed
 * list of filters be toggled active and queried for child ids without knowing which kind each one
 * is.
 */
package com.belvidex.Buganvilia.library;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MultimediaItem implements DownloadMediaToCacheTask.MediaItem, Serializable {

    public int idConteudosMedia;

    public int idTiposMedia;
    public int idCategoriasConteudo;
    public String descricao;
    public String descricaoLonga;
    public String descricaoTipoConteudo;
    public String dataRegisto;
    public String link;
    public String linkThumbnail;
    /**
     * visto and editado are int flags that default to 0; the constructor does not set them.
     */
    public int visto = 0;
    /**
     * The constructor overwrites this "default" initializer with its argument, even when that
     * argument is null.
     */
    public String ultimaAlteracaoThumbnail = "default";
    public int editado = 0;
    public Integer duracaoEmSegundos;
    public String nickname;
    public Integer numFuncionario;
    /**
     * Favourite state is not a constructor argument; it starts false and changes only through
     * setFav.
     */
    private boolean fav = false;

    public MultimediaItem(int idConteudosMedia, int idTiposMedia, int idCategoriasConteudo, String descricao, String descricaoLonga, String descricaoTipoConteudo, String dataRegisto,
                          String link, String linkThumbnail, Integer duracaoEmSegundos, final String nickname, final Integer numFuncionario, String ultimaAlteracaoThumbnail) {

        this.idConteudosMedia = idConteudosMedia;
        this.idTiposMedia = idTiposMedia;
        this.idCategoriasConteudo = idCategoriasConteudo;
        this.descricao = descricao;
        this.descricaoLonga = descricaoLonga;
        this.descricaoTipoConteudo = descricaoTipoConteudo;
        this.dataRegisto = dataRegisto;
        this.link = link;
        this.linkThumbnail = linkThumbnail;
        this.duracaoEmSegundos = duracaoEmSegundos;
        this.nickname = nickname;
        this.numFuncionario = numFuncionario;
        this.ultimaAlteracaoThumbnail = ultimaAlteracaoThumbnail;
    }

    public void setFav(boolean fav) {
        this.fav = fav;
    }

    public boolean isFav() {
        return fav;
    }


    public interface Filter {
        int getId();

        String getDescricao();

        List<Integer> getListIdFilho();

        boolean isActive();

        void setActive(boolean active);
    }

    public static class Type implements Filter, Serializable {
        int idTiposMedia;
        /**
         * Filters start active, so a freshly built list selects every type or category until one
         * is turned off.
         */
        boolean active = true;
        String descricao;

        public Type(int idTiposMedia, String descricao) {
            this.idTiposMedia = idTiposMedia;
            this.descricao = descricao;
        }

        @Override
        public int getId() {
            return idTiposMedia;
        }

        @Override
        public String getDescricao() {
            return descricao;
        }

        @Override
        public List<Integer> getListIdFilho() {
            // Types have no children: each call returns a new empty list, so anything a caller
            // adds to it is not kept.
            return new ArrayList<>();
        }

        @Override
        public boolean isActive() {
            return active;
        }

        @Override
        public void setActive(boolean active) {
            this.active = active;
        }
    }

    public static class Category implements Filter, Serializable {
        public boolean active = true;
        public int idCategoriasConteudo;
        public String descricao;
        /**
         * Stored by reference exactly as passed, possibly null; getListIdFilho returns this same
         * list, so changes made through it affect the category.
         */
        public List<Integer> listIdCategoriasConteudoFilho;

        public Category(int idCategoriasConteudo, String descricao, List<Integer> listIdCategoriasConteudoFilho) {
            this.idCategoriasConteudo = idCategoriasConteudo;
            this.descricao = descricao;
            this.listIdCategoriasConteudoFilho = listIdCategoriasConteudoFilho;
        }

        @Override
        public int getId() {
            return idCategoriasConteudo;
        }

        @Override
        public String getDescricao() {
            return descricao;
        }

        @Override
        public List<Integer> getListIdFilho() {
            return listIdCategoriasConteudoFilho;
        }

        @Override
        public boolean isActive() {
            return active;
        }

        @Override
        public void setActive(boolean active) {
            this.active = active;
        }
    }

    @Override
    public String getMedia() {
        // Returns the numeric content id as text, so 42 becomes "42"; it is not the link.
        return String.valueOf(idConteudosMedia);
    }

    @Override
    public String getLink() {
        return link;
    }

    @Override
    public String getLinkThumbnail() {
        return linkThumbnail;
    }

    @Override
    public int getIdTiposMedia() {
        return idTiposMedia;
    }
}
